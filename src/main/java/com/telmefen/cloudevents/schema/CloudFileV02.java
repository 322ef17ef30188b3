/*
 * Holds one file's name, content type, size and body bytes, with its own OK or ERROR status and
 * error text.
 */
package com.telmefen.cloudevents.schema;

import lombok.Data;

@Data
public class CloudFileV02 {

    public enum Status { OK, ERROR }

    private String name;
    private String contentType;
    private long size;
    private byte[] body;
    private Status status;
    private String error;
}
