/*
 * Expands email files in an event into an email entry followed by its attachments, and passes
 * every other file through. A file counts as email if its type is Outlook or RFC822, or if its
 * name ends in "msg". Each message is parsed first with Simple Java Mail. If that gives nothing,
 * or an attachment count that does not match the email, Apache POI parses it again. If POI also
 * fails, the original file is returned as octet-stream with ERROR status, and Extractor then no
 * longer picks it up.
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.api.CloudEventFilesAPI;
import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hsmf.MAPIMessage;
import org.apache.tika.io.TikaInputStream;
import org.simplejavamail.converter.EmailConverter;
import org.simplejavamail.email.Email;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MsgExtractor {

    private static final Logger log = LoggerFactory.getLogger(MsgExtractor.class);

    private static final String EVENT_TYPE = "com.telmefen.dem.files.extracted";
    private static final String EVENT_SOURCE = "/file-extractor";

    public static CloudEventFilesV02 extract(CloudEventFilesV02 event) {
        List<CloudFileV02> files = new ArrayList<>();
        try {
            for (CloudFileV02 file : event.getData()) {
                // These conditions mirror Extractor's email check, but status is not tested here.
                if (!file.getContentType().equals(ExtractorConstant.FORMAT.OUTLOOK.contentType)
                    && !file.getContentType().equals(ExtractorConstant.FORMAT.RFC822.contentType)
                    && !file.getName().endsWith("msg")) {
                    files.add(file);
                } else {
                    files.addAll(extractFiles(file));
                }
            }
            return CloudEventFilesAPI.ok(EVENT_TYPE, EVENT_SOURCE, files);
        } catch (Exception ex) {
            // Only the message is logged, while the returned event carries the full toString.
            log.error(ex.getMessage());
            return CloudEventFilesAPI.error(EVENT_TYPE, EVENT_SOURCE, files, ex.toString());
        }
    }

    private static List<CloudFileV02> extractFiles(CloudFileV02 file) {
        List<CloudFileV02> result = new ArrayList<>();
        boolean attachmentsExtracted = false;
        StringBuilder error = new StringBuilder();

        try {

            // Try extracting email from Outlook message
            log.debug("Try extract using SimpleJavaMail");
            // RFC822 bodies are decoded as text with the platform default charset. Outlook bodies
            // are first converted to EML text.
            Email email = EmailConverter.emlToEmail(
                file.getContentType().equals(ExtractorConstant.FORMAT.RFC822.contentType)
                    ? new String(file.getBody())
                    : EmailConverter.outlookMsgToEML(new ByteArrayInputStream(file.getBody()))
            );
            CloudFileV02 e = OutlookExtractor.extractEmailSimplemail(email);
            result.add(CloudFileAPI.create(
                file.getName() + "." + e.getName(),
                e.getContentType(),
                e.getSize(),
                e.getBody(),
                e.getStatus(),
                e.getError()));
            result.addAll(OutlookExtractor.extractAttachmentsSimplemail(email));
            // The result holds the email entry plus the attachments, so size minus one is the
            // number extracted. For example, three declared attachments and four entries gives 4 -
            // 1 == 3, which is true.
            attachmentsExtracted = result.size() - 1 == email.getAttachments().size();
        } catch (Exception e) {
            log.error("Can't extract with simplejavamail", e);
            error.append(e.toString());
        }

        // In case of error with simplemail, try poi
        if (result.isEmpty() || !attachmentsExtracted) {
            try {
                // Try extracting email from Outlook message
                log.debug("Try extract using Apache POI");
                // POI reads the original body bytes again, independent of the first attempt.
                MAPIMessage msg = new MAPIMessage(TikaInputStream.get(file.getBody()));
                CloudFileV02 e = OutlookExtractor.extractEmailPoi(msg);
                result.add(CloudFileAPI.create(
                    file.getName() + "." + e.getName(),
                    e.getContentType(),
                    e.getSize(),
                    e.getBody(),
                    e.getStatus(),
                    e.getError()
                ));
                result.addAll(OutlookExtractor.extractAttachmentsPoi(msg));
            } catch (Exception e) {
                log.error("Can't extract with POI", e);
                error.append(System.lineSeparator()).append(e.toString());
                // Changes the input file in place. The octet-stream type and ERROR status mean
                // neither of Extractor's checks matches it again.
                file.setContentType("application/octet-stream");
                file.setStatus(CloudFileV02.Status.ERROR);
                // Holds both failure texts separated by a line separator. If Simple Java Mail did
                // not throw, this is the POI failure with a leading separator.
                file.setError(error.toString());
                result.add(file);
            }
        }

        return result;
    }
}
