/*
 * Unpacks an event until nothing is left to unpack. Each pass first re-detects every content type.
 * If any non-error ZIP file is present, ZipExtractor expands it and the pass starts over on its
 * output. Otherwise, any non-error Outlook or RFC822 file, or any name ending in "msg", sends the
 * event through MsgExtractor and then starts over. A ZIP in the same event is always handled
 * before messages. Recursion stops only when a pass finds neither, so a file that is marked as
 * error after a failed extraction no longer triggers another pass.
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.util.Objects;

public class Extractor {

    public static CloudEventFilesV02 extract(CloudEventFilesV02 event) {

        // Detect content type to process messages
        CloudEventFilesV02 detected = ContentDetector.detect(event);

        // If messages contains zip file, unzip them
        if (hasZipFileToExtract(detected)) {
            CloudEventFilesV02 unziped = ZipExtractor.extract(detected);
            return extract(unziped);
        }

        // If messages contains email, extract them
        else if (hasOutlookFilesToExtract(detected)) {
            CloudEventFilesV02 unmsged = MsgExtractor.extract(detected);
            return extract(unmsged);
        }

        // This is the only exit: the last detected event, with nothing left to unpack.
        return detected;
    }

    private static boolean hasOutlookFilesToExtract(CloudEventFilesV02 event) {
        return containsContentType(event, ExtractorConstant.FORMAT.OUTLOOK.contentType)
            || containsContentType(event, ExtractorConstant.FORMAT.RFC822.contentType)
            || containsFileWithExt(event, "msg");
    }

    private static boolean hasZipFileToExtract(CloudEventFilesV02 event) {
        return containsContentType(event, ExtractorConstant.FORMAT.ZIP.contentType);
    }

    private static boolean containsContentType(CloudEventFilesV02 event, String contentType) {
        for (CloudFileV02 f : event.getData()) {
            // The type must match exactly, and a file with ERROR status is ignored even if its
            // type matches.
            if (f.getContentType().equals(contentType) && !Objects.equals(f.getStatus(), CloudFileV02.Status.ERROR)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsFileWithExt(CloudEventFilesV02 event, String ext) {
        for (CloudFileV02 f : event.getData()) {
            // The extension is matched as a plain suffix with no dot required, so both "a.msg" and
            // "draftmsg" count.
            if (f.getName().endsWith(ext) && !Objects.equals(f.getStatus(), CloudFileV02.Status.ERROR)) {
                return true;
            }
        }
        return false;
    }
}
