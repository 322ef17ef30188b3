/*
 * Takes one raw file, wraps it in an event, lets Extractor unpack it recursively and, when asked,
 * splits pages with PageSplitter. Each resulting file is renamed to a random UUID under "emails/"
 * or "files/", keeping its extension, status and error. The event-level error and every per-file
 * error are gathered into text that is appended last as "error.txt".
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.api.CloudEventFilesAPI;
import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileExtractorAPI {

    private final static Logger log = LoggerFactory.getLogger(FileExtractorAPI.class);
    private final static String EVENT_TYPE = "com.telmefen.document.extracted";
    private final static String EVENT_SOURCE = "/file-extractor";

    public static List<CloudFileV02> extract(
        String filename, String contentType, byte[] bytes, boolean split) throws Exception {

        log.debug("Extract from file : " + filename);

        List<CloudFileV02> files = new ArrayList<>();
        files.add(CloudFileAPI.ok(filename, contentType, bytes.length, bytes));

        CloudEventFilesV02 in = CloudEventFilesAPI.ok(EVENT_TYPE, EVENT_SOURCE, files);
        // Only cef is left uninitialised; extracted holds the fully unpacked event.
        CloudEventFilesV02 cef, extracted = Extractor.extract(in);

        if (split) {
            cef = PageSplitter.split(extracted);
        } else {
            cef = extracted;
        }

        List<CloudFileV02> result = new ArrayList<>(cef.getData().size());
        // Starts from the event-level error, or empty when it is null. Per-file errors are added
        // below it, one line each.
        StringBuilder error = new StringBuilder(cef.getError() != null ? cef.getError() : "");
        cef.getData().forEach(f -> {
            String folder = f.getName().endsWith(".email.json") ? "emails" : "files";
            StringBuilder fileName = new StringBuilder(folder)
                .append("/")
                .append(UUID.randomUUID().toString())
                .append(".")
                .append(f.getName().substring(f.getName().lastIndexOf(".") + 1));
            log.debug("  Extracted : {} <- {}", fileName.toString(), f.getName());
            result.add(CloudFileAPI.create(
                fileName.toString(),
                f.getContentType(),
                f.getSize(),
                f.getBody(),
                f.getStatus(),
                f.getError()));

            if (f.getStatus().equals(CloudFileV02.Status.ERROR)) {
                // Each error line takes the form "originalName:error" and uses the file's original
                // name, not the UUID name.
                error.append(System.lineSeparator()).append(f.getName() + ":" + f.getError());
            }

        });

        // The first per-file line starts with a line separator even when there is no event error.
        // The trim keeps whitespace-only text from creating error.txt, but the file itself still
        // holds that leading separator.
        if (!error.toString().trim().isEmpty()) {
            // Encoded with the platform default charset.
            byte[] b = error.toString().getBytes();
            result.add(CloudFileAPI.ok("error.txt", "text/plain", b.length, b));
        }
        return result;
    }
}
