/*
 * Checks that CloudEventFilesAPI.error, given a type, a source, an empty file list and a message,
 * builds an event whose status is ERROR and whose error field holds that message.
 */
package com.telmefen.cloudevents.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telmefen.cloudevents.schema.CloudEventFilesV02;

import java.util.List;

import org.junit.jupiter.api.Test;

class CloudEventFilesAPITest {

    @Test
    void errorMarksTheEventError() {
        CloudEventFilesV02 event = CloudEventFilesAPI.error("type", "/source", List.of(), "failed");

        assertEquals(CloudEventFilesV02.Status.ERROR, event.getStatus());
        assertEquals("failed", event.getError());
    }
}
