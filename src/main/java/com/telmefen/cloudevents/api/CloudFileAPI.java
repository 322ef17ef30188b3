/*
 * Static factory for CloudFileV02 records. ok and error pass a fixed status to create, which
 * copies every argument onto a new instance through its setters. The size is stored as given and
 * is not taken from the body's length, so a caller can pass a size that differs from body.length.
 */
package com.telmefen.cloudevents.api;

import com.telmefen.cloudevents.schema.CloudFileV02;

public class CloudFileAPI {

    public static CloudFileV02 ok(String name, String contentType, long size, byte[] body) {
        return create(name,contentType,size,body, CloudFileV02.Status.OK,null);
    }

    public static CloudFileV02 error(String name, String contentType, long size, byte[] body, String error) {
        return create(name,contentType,size,body, CloudFileV02.Status.ERROR,error);
    }

    public static CloudFileV02 create(String name,
                                      String contentType,
                                      long size,
                                      byte[] body,
                                      CloudFileV02.Status status,
                                      String error) {
        CloudFileV02 file = new CloudFileV02();
        file.setName(name);
        file.setContentType(contentType);
        file.setSize(size);
        file.setBody(body);
        file.setError(error);
        file.setStatus(status);
        return file;
    }

}
