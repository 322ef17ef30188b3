/*
 * Expands every ZIP file in a file event into its entries and passes other files through
 * unchanged, emitting an "extracted" event. Each entry is read fully into memory and typed by
 * `ContentDetector` from its bytes and name. Directories and "__MACOSX" entries are dropped. If an
 * archive fails partway, the entries already read stay in the list, followed by one error entry
 * holding the original archive.
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.api.CloudEventFilesAPI;
import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ZipExtractor {
  private static final String EVENT_TYPE = "com.telmefen.dem.files.extracted";
  private static final String EVENT_SOURCE = "/file-extractor";

  public static CloudEventFilesV02 extract(CloudEventFilesV02 event) {
    List<CloudFileV02> files = new ArrayList<>();
    try {
      for (CloudFileV02 file : event.getData()) {
        // A null content type makes `equals` throw, which is caught below and returns an error
        // event with the files collected so far.
        if (file.getContentType().equals(ExtractorConstant.FORMAT.ZIP.contentType)) {
          files.addAll(extractFiles(file));
        } else {
          files.add(file);
        }
      }
      return CloudEventFilesAPI.ok(EVENT_TYPE, EVENT_SOURCE, files);
    } catch (Exception ex) {
      log.error(ex.toString());
      return CloudEventFilesAPI.error(EVENT_TYPE, EVENT_SOURCE, files, ex.toString());
    }
  }

  private static List<CloudFileV02> extractFiles(CloudFileV02 file) {
    List<CloudFileV02> files = new ArrayList<>();
    try {
      // Entries are copied in 1 KB chunks. `read` returns -1 at the end of the current entry,
      // which ends the inner loop.
      byte[] buffer = new byte[1024];
      try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(file.getBody()))) {
        for (ZipEntry zipEntry = zis.getNextEntry(); zipEntry != null; zipEntry = zis.getNextEntry()) {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          for (int len; (len = zis.read(buffer)) > 0; ) {
            bos.write(buffer, 0, len);
          }
          byte[] d = bos.toByteArray();
          bos.close();
          // Every entry is read before this check so the stream advances past skipped ones. Entry
          // names keep their archive path, such as "docs/a.pdf".
          if (!zipEntry.isDirectory() && !zipEntry.getName().contains("__MACOSX")) {
            String contentType = ContentDetector.detect(d, zipEntry.getName());
            files.add(CloudFileAPI.ok(zipEntry.getName(), contentType, d.length, d));
          }
        }
        zis.closeEntry();
      }
    } catch (Exception e) {
      log.error("Error zip extraction", e);
      files.add(CloudFileAPI.error(file.getName(), file.getContentType(), file.getSize(), file.getBody(), e.toString()));
    }
    return files;
  }
}
