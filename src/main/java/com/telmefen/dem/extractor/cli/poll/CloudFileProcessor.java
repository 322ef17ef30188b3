/*
 * Camel processor that turns one extracted CloudFileV02 into a message a file endpoint can write.
 * The body becomes the raw bytes, and CamelFileName becomes the entry's name. A name that
 * normalizes to an absolute path or starts with .., such as a/../../x, throws an exception before
 * anything is written.
 */
package com.telmefen.dem.extractor.cli.poll;

import com.telmefen.cloudevents.schema.CloudFileV02;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

public class CloudFileProcessor  implements Processor {

    @Override
    public void process(Exchange exchange) throws Exception {
        CloudFileV02 file = exchange.getIn().getBody(CloudFileV02.class);
        Path name = Paths.get(file.getName()).normalize();
        if (name.isAbsolute() || name.startsWith("..")) {
            throw new IllegalArgumentException("Extracted file name outside of output folder: " + file.getName());
        }
        exchange.getIn().setBody(file.getBody());
        exchange.getIn().setHeader("CamelFileName",file.getName());
    }

}
