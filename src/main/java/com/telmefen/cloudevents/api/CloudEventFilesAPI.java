/*
 * Static helpers that wrap a list of CloudFileV02 entries in a CloudEventFilesV02 envelope. ok and
 * error pass a fixed status to create, which adds a random UUID id, the current time and a
 * multipart/mixed content type. containsContentType checks an event's files for one content type.
 */
package com.telmefen.cloudevents.api;

import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

public class CloudEventFilesAPI {

    public static CloudEventFilesV02 ok(String type, String source, List<CloudFileV02> data) {
        return create(type,source,data,CloudEventFilesV02.Status.OK,null);
    }

    public static CloudEventFilesV02 error(String type, String source, List<CloudFileV02> data,String error) {
        return create(type,source,data,CloudEventFilesV02.Status.ERROR,error);
    }

    public static CloudEventFilesV02 create(
            String type,
            String source,
            List<CloudFileV02> data,
            CloudEventFilesV02.Status status,
            String error) {
        // Each call draws a new random id, so two events built from the same arguments still have
        // different ids.
        CloudEventFilesV02 event = new CloudEventFilesV02("0.2",
                UUID.randomUUID().toString(),
                 type,
                source);
        event.setData(data);
        event.setTime(Instant.now());
        event.setContenttype("multipart/mixed");
        event.setStatus(status);
        event.setError(error);
        return event;
    }

    /**
     * Returns at the first file whose content type equals the argument, so the match is exact and
     * case-sensitive. An empty data list returns false.
     */
    public static boolean containsContentType(CloudEventFilesV02 event, String contentType) {
        for (CloudFileV02 f : event.getData()) {
            if ( f.getContentType().equals(contentType) ) {
                return true;
            }
        }
        return false;
    }
}
