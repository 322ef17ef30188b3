/*
 * Holds one event: the four final identity fields go through the constructor Lombok's @Data
 * generates, while time, content type, files, status and error are settable.
 */
package com.telmefen.cloudevents.schema;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
public class CloudEventFilesV02 {

    public enum Status { OK, ERROR }

    private final String specversion;
    private final String id;
    private final String type;
    private final String source;
    private Instant time;
    private String contenttype;
    private List<CloudFileV02> data;
    private Status status;
    private String error;
}
