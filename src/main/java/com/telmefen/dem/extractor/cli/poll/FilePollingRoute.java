/*
 * Camel route that polls the input folder and writes extraction results under the output folder.
 * Each matching file is checked against the repository bound as incoming, then extracted by
 * FileProcessor and split into single CloudFileV02 messages. CloudFileProcessor checks each
 * message, which is then written to a subfolder named after the source's relative path. When a
 * poll finds nothing, the route calls this class's own process, which stops the context so the
 * blocking Main returns. A failed message is retried once after one second and then written under
 * the error subfolder.
 */
package com.telmefen.dem.extractor.cli.poll;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;
import org.apache.camel.builder.RouteBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilePollingRoute extends RouteBuilder implements Processor {

	private static final Logger log = LoggerFactory.getLogger(FilePollingRoute.class);

	public static final String routeId = "poll:files:" + FilePollingRoute.class.getSimpleName();

	public final static String INCOMING_FILES = "incoming";

	private final String inFolder ;
	private final String outFolder;
	private final String filter;
	private final boolean split;
	private final int threads;

	public FilePollingRoute(String inFolder, String outFolder,String filter,boolean split, int threads) {
		super();
		this.inFolder = inFolder;
		this.outFolder = outFolder;
		this.filter = filter;
		this.split = split;
		this.threads = threads;
	}

	@Override
	public void configure() throws Exception {
		errorHandler(deadLetterChannel(builderTo("error"))
				.maximumRedeliveries(1).redeliveryDelay(1000));
		// Stopping normally allows three seconds for messages still in flight. process raises this
		// to ten just before it stops the context.
		getContext().getShutdownStrategy().setTimeout(3);
		getContext().getShutdownStrategy().setSuppressLoggingOnTimeout(false);
		getContext().getShutdownStrategy().setLogInflightExchangesOnTimeout(false);
		// an empty body means the poll found no more files
		from(builderFrom()).id(routeId)
				.threads(threads,threads)
				.to("log:com.telmefen.document.extractor?level=INFO&groupInterval=10000&groupDelay=10000&groupActiveOnly=false")
				.choice()
					.when(body().isNotNull())
					.process(new FileProcessor(split))
						.split(bodyAs(Iterable.class))
							.streaming()
								.process(new CloudFileProcessor())
								.toD(builderTo("${header.CamelFileRelativePath}"))
						.endChoice()
					.otherwise()
						.process(this::process);
	}

	private String builderFrom() {
		return new StringBuilder("file://")
				.append(inFolder)
				.append("?")
				.append("recursive=true")
				.append("&")
				.append("include=")
				.append(filter)
				.append("&")
				.append("noop=true")
				.append("&")
				.append("sendEmptyMessageWhenIdle=true")
				.append("&")
				.append("idempotentRepository=#")
				.append(INCOMING_FILES)
				.toString();
	}

	private String builderTo(String folder) {
		return new StringBuilder("file://")
				.append(outFolder)
				.append("/")
				.append(folder)
				.append("?tempPrefix=tmp.").toString();
	}

	// stops the context once polling is idle
	@Override
	public void process(Exchange exchange) throws Exception {
		// The timeout is raised before stop so messages still in flight get up to ten seconds to
		// finish.
		getContext().getShutdownStrategy().setTimeout(10);
		getContext().stop();
	}

}
