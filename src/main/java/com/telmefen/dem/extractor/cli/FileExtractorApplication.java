/*
 * Command-line entry point that picks one of two extraction modes. picocli fills the static option
 * fields, and run then lets environment variables replace them. Next it either starts a Camel Main
 * running FilePollingRoute or hands a single file to OneFileExtractor. The route looks up its
 * idempotent repository under the name incoming, which run binds before it adds the route.
 * createRepo makes that repository in memory or backed by a file, depending on the repo folder
 * option.
 */
package com.telmefen.dem.extractor.cli;

import com.telmefen.dem.extractor.cli.file.OneFileExtractor;
import com.telmefen.dem.extractor.cli.poll.FilePollingRoute;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.apache.camel.main.Main;
import org.apache.camel.processor.idempotent.FileIdempotentRepository;
import org.apache.camel.processor.idempotent.MemoryIdempotentRepository;
import org.apache.camel.spi.IdempotentRepository;

import picocli.CommandLine;

@CommandLine.Command(description = "File extractor CLI tool", name = "file-extractor", mixinStandardHelpOptions = true, version = "0.1")
public class FileExtractorApplication implements Runnable {

    private static Logger LOGGER  = Logger.getLogger(FileExtractorApplication.class.getCanonicalName());

    @CommandLine.Option(names = {"-in","--in"}, paramLabel = "IN", description = "Files source folder",defaultValue = "in")
    static String inFolder ;

    @CommandLine.Option(names = {"-out","--out"}, paramLabel = "OUT", description = "Files target folder",defaultValue = "out")
    static String outFolder;

    @CommandLine.Option(names = {"-r","--repo"}, paramLabel = "REPO", description = "Idempotent Repository folder",defaultValue = "")
    static String repoFolder;

    @CommandLine.Option(names = {"-f","--filter"}, paramLabel = "FILTER", description = "File filter",defaultValue = ".*zip")
    static String filter ;

    @CommandLine.Option(names = {"-t","--threads"}, paramLabel = "THREADS", description = "Executor threads",defaultValue = "1")
    static int threads;

    @CommandLine.Option(names = {"-poll","--poll"}, paramLabel = "POLL", description = "Poll folder with files",defaultValue = "false")
    static boolean poll;

    @CommandLine.Option(names = {"-split","--split"}, paramLabel = "SPLIT", description = "Split pdf/tiff to pages",defaultValue = "false")
    static boolean split;

    @CommandLine.Option(names = {"-file","--filename"}, paramLabel = "FILENAME", description = "File to extract",defaultValue = "")
    static String filename;

    @CommandLine.Option(names = {"-l","--log"}, paramLabel = "LOG", description = "Logging config file")
    static String logFile;


    public static void main(String[] args) throws Exception {
        CommandLine.run(new FileExtractorApplication(), args);
    }

    @Override
    public void run() {
        try {
            // environment variables override command line options
            inFolder = System.getenv("IN") != null ? System.getenv("IN") : inFolder;
            outFolder = System.getenv("OUT") != null ? System.getenv("OUT") : outFolder;
            repoFolder = System.getenv("REPO") != null ? System.getenv("REPO") : repoFolder;
            filter = System.getenv("FILTER") != null ? System.getenv("FILTER") : filter;
            // Boolean.valueOf gives false for any text other than true in any case, so SPLIT=yes
            // turns splitting off.
            split = System.getenv("SPLIT") != null ? Boolean.valueOf(System.getenv("SPLIT")) : split;
            poll = System.getenv("POLL") != null ? Boolean.valueOf(System.getenv("POLL")) : poll;
            // A non-numeric THREADS value makes Integer.valueOf throw NumberFormatException. The
            // catch below logs it, and no extraction runs.
            threads = System.getenv("THREADS") != null ? Integer.valueOf(System.getenv("THREADS")) : threads;
            filename = System.getenv("FILENAME") != null ? System.getenv("FILENAME") : filename;
            logFile = System.getenv("LOG") != null ? System.getenv("LOG") : logFile;
            // logback reads this property when it starts up, so it is set here, before the
            // extractor and Camel classes below are first used.
            if (logFile != null) {
                System.setProperty("logback.configurationFile", logFile);
            }
            System.setProperty("org.apache.camel.jmx.disabled", "true");
            // Polling runs when it is asked for or when no file name is given. With the defaults
            // (poll false, filename empty) the tool polls. It extracts a single file only when
            // poll is false and filename is not empty.
            if (poll || filename == null || filename.isEmpty()) {
                Main main = new Main();
                // The name incoming must match the #incoming reference in the route's endpoint
                // URI. It has to be bound before main.run starts the route.
                main.bind("incoming", createRepo("incoming"));
                main.addRouteBuilder(new FilePollingRoute(inFolder, outFolder, filter, split, threads));
                // main.run blocks until the route stops the context, which happens once a poll
                // finds no more files.
                main.run();
            } else {
                OneFileExtractor.extract(filename, outFolder,split);
            }
        } catch(Exception e) {
            // Any failure is only logged at severe level, and run then returns normally.
            LOGGER.severe(e.toString());
        }
    }

    private static IdempotentRepository createRepo(String name) throws Exception {
        // The default empty repo folder keeps seen file names in memory, up to 100000000 entries.
        // They are lost when the process exits, so the next run picks up the same files again.
        if ( repoFolder.isEmpty() ) {
            return MemoryIdempotentRepository.memoryIdempotentRepository(100000000);
        } else {
            Path path = Paths.get(repoFolder);
            if (!Files.exists(path)) {
                Files.createDirectories(path);
            }
            // The repository file is repoFolder/name; for example, repo folder state gives
            // state/incoming. Both the folder and the file are created if missing.
            Path fpath = Paths.get(repoFolder, name);
            if (!Files.exists(fpath)) {
                Files.createFile(fpath);
            }
            return FileIdempotentRepository.fileIdempotentRepository(fpath.toFile());
        }
    }

}
