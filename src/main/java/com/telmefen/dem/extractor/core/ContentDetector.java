/*
 * Re-labels each file of an event with a content type that Tika guesses from its bytes and name,
 * and returns the result as a "detected" event. Files whose status is ERROR are copied through as
 * they are. If anything throws during the loop, an error event is returned instead, and it holds
 * only the files handled before the failure. The byte-array overload does the guessing for a
 * single file.
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.api.CloudEventFilesAPI;
import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.tika.Tika;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentDetector {

    private static final Logger log = LoggerFactory.getLogger(ContentDetector.class);

    private static final String EVENT_TYPE = "com.telmefen.dem.files.detected";
    private static final String EVENT_SOURCE = "/file-extractor";
    /**
     * One static Tika instance is shared by every call, and its detector is fetched again for each
     * file.
     */
    private static final Tika tika = new Tika();


    public static CloudEventFilesV02 detect(CloudEventFilesV02 event) {
        List<CloudFileV02> files = new ArrayList<>();
        try {
            for (CloudFileV02 file : event.getData()) {
                // Objects.equals treats a null status as "not an error", so such a file still gets
                // detected.
                if (!Objects.equals(file.getStatus(), CloudFileV02.Status.ERROR)) {
                    String contentType = detect(file.getBody(), file.getName());
                    // The new entry is built from only the name, size and body of the input plus
                    // the detected type.
                    files.add(CloudFileAPI.ok(file.getName(), contentType, file.getSize(), file.getBody()));
                } else {
                    files.add(file);
                }
            }
            return CloudEventFilesAPI.ok(EVENT_TYPE, EVENT_SOURCE, files);
        } catch (Exception ex) {
            log.error(ex.toString());
            // Files after the one that failed are not in this list, so they are missing from the
            // error event.
            return CloudEventFilesAPI.error(EVENT_TYPE, EVENT_SOURCE, files, ex.toString());
        }
    }

    public static String detect(byte[] bytes, String filename) throws IOException {
        // Guess content type based on body content and file name
        Metadata metadata = new Metadata();
        // The name is passed as the resource name so that the detector can weigh the file
        // extension alongside the byte content.
        metadata.set(Metadata.RESOURCE_NAME_KEY, filename);
        MediaType mediaType = tika.getDetector().detect(TikaInputStream.get(bytes), metadata);
        log.debug("File {} detected as {}", filename, mediaType.toString());
        return mediaType.toString();
    }
}
