/*
 * Camel processor for the extraction step of the polling route. It reads the polled file's bytes
 * and replaces the body with the CloudFileV02 list from FileExtractorAPI, which the route then
 * splits. The file name comes from CamelFileNameOnly and the content type from
 * CamelFileContentType.
 */
package com.telmefen.dem.extractor.cli.poll;

import com.telmefen.cloudevents.schema.CloudFileV02;
import com.telmefen.dem.extractor.core.FileExtractorAPI;

import java.util.List;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.component.file.GenericFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileProcessor implements Processor {

	private static final Logger log = LoggerFactory.getLogger(FileProcessor.class);

	private final boolean split;

	public FileProcessor(boolean split) {
		this.split = split;
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		log.debug("Source file : " + exchange.getIn().getHeader("CamelFileRelativePath",String.class));
		// A body of any other type is left unchanged, so the split step gets the original body.
		if ( exchange.getIn().getBody() instanceof GenericFile || exchange.getIn().getBody() instanceof byte[]) {
			byte[] bytes = exchange.getIn().getBody(byte[].class);
			List<CloudFileV02> result = FileExtractorAPI.extract(
					exchange.getIn().getHeader("CamelFileNameOnly",String.class),
					exchange.getIn().getHeader("CamelFileContentType",String.class),
					bytes,
					split
			);
			exchange.getIn().setBody(result);
		}
	}

}
