/*
 * Turns an email, either a simple-java-mail `Email` or an Apache POI `MAPIMessage` read from an
 * Outlook file, into a JSON summary file and a separate list of attachment files, each wrapped as
 * a `CloudFileV02`. The two email methods fill an `EmailData` bean, serialize it with the shared
 * `Gson` and return it as "email.json". On failure they still return whatever fields were set,
 * marked as an error. The attachment methods run independently of the summary methods and emit one
 * entry per attachment they process. The Simplemail path detects content type from bytes plus file
 * name, while the POI path uses Tika on the bytes alone.
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudFileV02;
import com.telmefen.dem.extractor.schema.EmailData;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.mail.Message;

import lombok.extern.slf4j.Slf4j;
import org.apache.poi.hsmf.MAPIMessage;
import org.apache.poi.hsmf.datatypes.AttachmentChunks;
import org.apache.poi.hsmf.datatypes.Chunks;
import org.apache.poi.hsmf.datatypes.StringChunk;
import org.apache.tika.Tika;
import org.simplejavamail.email.AttachmentResource;
import org.simplejavamail.email.Email;

@Slf4j
public class OutlookExtractor {
  private static final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
  private static final Tika tika = new Tika();

  /**
   * Fields are set in order inside one try. If any getter throws, for example a message with no
   * from recipient, the catch returns an error file holding only the fields set before the
   * failure. "to" prefers each recipient's name and falls back to the address, while toEmails, cc
   * and bcc hold addresses only. All are comma-joined and become "" when there are none.
   */
  public static CloudFileV02 extractEmailSimplemail(Email msg) {
    EmailData extracted = new EmailData();
    try {
      extracted.setFrom(msg.getFromRecipient().getName());
      extracted.setFromEmail(msg.getFromRecipient().getAddress());
      extracted.setTo(msg.getRecipients().stream().filter(r -> Message.RecipientType.TO.equals(r.getType())).map(r -> r.getName() != null ? r.getName() : r.getAddress()).collect(Collectors.joining(",")));
      extracted.setToEmails(msg.getRecipients().stream().filter(r -> Message.RecipientType.TO.equals(r.getType())).map(r -> r.getAddress()).collect(Collectors.joining(",")));
      extracted.setCc(msg.getRecipients().stream().filter(r -> Message.RecipientType.CC.equals(r.getType())).map(r -> r.getAddress()).collect(Collectors.joining(",")));
      extracted.setBcc(msg.getRecipients().stream().filter(r -> Message.RecipientType.BCC.equals(r.getType())).map(r -> r.getAddress()).collect(Collectors.joining(",")));
      extracted.setSubject(msg.getSubject());
      extracted.setHtmlBody(msg.getHTMLText());
      extracted.setBody(msg.getPlainText());
      extracted.setAttachments(msg.getAttachments().stream().map(a -> a.getName()).collect(Collectors.toList()));
      String json = gson.toJson(extracted);
      // The size passed is the encoded byte length in the platform default charset, not the
      // character count, so it matches the body array.
      return CloudFileAPI.ok("email.json", "application/json", json.getBytes().length, json.getBytes());
    } catch (Exception ex) {
      log.error(ex.toString());
      ex.printStackTrace();
      String json = gson.toJson(extracted);
      return CloudFileAPI.error("email.json", "application/json", json.getBytes().length, json.getBytes(), ex.toString());
    }
  }

  /**
   * Each attachment's stream is read fully into memory. A failure adds an error entry with size 0,
   * an empty body and the data source's declared type, so the result has one entry per attachment.
   */
  public static List<CloudFileV02> extractAttachmentsSimplemail(Email msg) {
    List<CloudFileV02> result = new ArrayList<>();
    for (AttachmentResource attachmentResource : msg.getAttachments()) {
      try {
        byte[] bytes = attachmentResource.getDataSource().getInputStream().readAllBytes();
        String contentType = ContentDetector.detect(bytes, attachmentResource.getName());
        result.add(CloudFileAPI.ok(attachmentResource.getName(), contentType, bytes.length, bytes));
      } catch (Exception ex) {
        result.add(CloudFileAPI.error(attachmentResource.getName(), attachmentResource.getDataSource().getContentType(), 0, new byte[0], ex.toString()));
      }
    }
    return result;
  }

  /**
   * Each property sits in its own try so that one missing or malformed chunk loses only that
   * field. The outer catch covers only the steps outside those blocks, such as the setup call and
   * JSON serialization.
   */
  public static CloudFileV02 extractEmailPoi(MAPIMessage msg) {
    EmailData extracted = new EmailData();
    try {
      // With this set, POI getters return null for absent chunks instead of throwing, so absent
      // fields become null in the JSON.
      msg.setReturnNullOnMissingChunk(true);
      try {
        extracted.setFrom(msg.getDisplayFrom());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setTo(msg.getDisplayTo());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setCc(msg.getDisplayCC());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setBcc(msg.getDisplayBCC());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        // The date is stored as an ISO-8601 UTC instant string, or "" when the message carries no
        // date.
        extracted.setDate(msg.getMessageDate() != null ? msg.getMessageDate().toInstant().toString() : "");
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setToEmails(msg.getRecipientEmailAddress());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        // Headers are set only when that chunk exists. If the sender-address chunk is missing, the
        // `getValue` call throws and is logged, but headers already stored are kept.
        Chunks mainChunks = msg.getMainChunks();
        if (mainChunks.getMessageHeaders() != null) {
          String headers = mainChunks.getMessageHeaders().getValue();
          extracted.setHeaders(headers);
        }
        StringChunk emailFromChunk = mainChunks.getEmailFromChunk();
        extracted.setFromEmail(emailFromChunk.getValue());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setSubject(msg.getSubject());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setHtmlBody(msg.getHtmlBody());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setBody(msg.getTextBody());
      } catch (Exception e) {
        log.debug("", e);
      }

      try {
        extracted.setAttachments(extractAttachmentNamesPoi(msg));
      } catch (Exception e) {
        log.debug("", e);
      }

      String json = gson.toJson(extracted);
      return CloudFileAPI.ok("email.json", "application/json", json.getBytes().length, json.getBytes());
    } catch (Exception ex) {
      log.error("extractEmail : " + ex.toString());
      String json = gson.toJson(extracted);
      return CloudFileAPI.error("email.json", "application/json", json.getBytes().length, json.getBytes(), ex.toString());
    }
  }

  /**
   * Uses the same filter as `extractAttachmentsPoi`: entries without a long file name or without
   * data are skipped, so the names listed in the JSON follow the order of the files that method
   * produces.
   */
  private static List<String> extractAttachmentNamesPoi(MAPIMessage msg) {
    List<String> result = new ArrayList<>(1);
    if (msg.getAttachmentFiles().length > 0) {
      for (AttachmentChunks a : msg.getAttachmentFiles()) {
        if (a.getAttachLongFileName() == null || a.getAttachData() == null) {
          continue;
        }
        result.add(a.getAttachLongFileName().getValue());
      }
    }
    return result;
  }

  /**
   * Content type comes from Tika sniffing the bytes only. An exception adds an error entry with
   * empty name and type, so one bad attachment does not stop the rest.
   */
  public static List<CloudFileV02> extractAttachmentsPoi(MAPIMessage msg) {
    List<CloudFileV02> result = new ArrayList<>();
    if (msg.getAttachmentFiles().length > 0) {
      for (AttachmentChunks a : msg.getAttachmentFiles()) {
        if (a.getAttachLongFileName() == null || a.getAttachData() == null) {
          continue;
        }

        try {
          byte[] bytes = a.getAttachData().getValue();
          String contentType = tika.detect(bytes);
          result.add(CloudFileAPI.ok(a.getAttachLongFileName().getValue(), contentType, bytes.length, bytes));
        } catch (Exception ex) {
          log.debug("extractAttachments :" + ex.toString());
          ex.printStackTrace();
          result.add(CloudFileAPI.error("", "", 0, new byte[0], ex.toString()));
        }
      }
    }
    return result;
  }

  // Some Chunk have Chunk attachment - emails
  private static Optional<MAPIMessage> getEmbedded(AttachmentChunks a) {
    // Any exception, including one for an attachment that is not an embedded message, becomes an
    // empty `Optional`.
    try {
      return Optional.of(a.getEmbeddedMessage());
    } catch (Exception ex) {
      return Optional.empty();
    }
  }

}
