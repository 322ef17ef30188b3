/*
 * Runs FileExtractorApplication end to end on files written into a JUnit temporary folder and
 * checks what lands in the output folder. Most tests call main in this JVM. The environment and
 * logging tests start a child JVM so that its environment variables and Logback setup can differ,
 * and help and version text is captured by swapping System.out. Results are compared through
 * contents, which flattens each output file to its folder path and text and sorts the list, so the
 * order on disk does not matter.
 */
package com.telmefen.dem.extractor.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmefen.dem.extractor.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class FileExtractorApplicationTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, and every input,
     * output and repo path is resolved under it.
     */
    @TempDir
    Path dir;

    @Test
    void extractsZipEntriesAndNestedZipsButNoFoldersOrMacosx() throws Exception {
        // The archive holds a folder entry, a text file, a __MACOSX entry and a nested zip; only
        // alpha and inner are expected, both under files/, so the folder and __MACOSX entries
        // produce nothing and the inner zip is opened in turn.
        Path zip = write("in/a.zip", TestFiles.zip("docs/", "", "docs/a.txt", "alpha", "__MACOSX/._a.txt", "mac",
                "n.zip", TestFiles.zip("inner.txt", "inner")));

        run("-file", zip.toString(), "-out", dir.resolve("out").toString());

        assertEquals(List.of("files/alpha", "files/inner"), contents(dir.resolve("out")));
    }

    @Test
    void extractsOutlookMailAsJsonAndAttachments() throws Exception {
        // msg(true) includes the recipient display strings, so this mail is read the
        // SimpleJavaMail way.
        Path msg = write("mail.msg", TestFiles.msg(true));

        run("-file", msg.toString(), "-out", dir.resolve("out").toString());

        List<String> out = contents(dir.resolve("out"));
        // The two outputs are the mail JSON under emails/ and the attachment under files/, and
        // sorting puts emails/ first because "e" comes before "f".
        assertEquals(2, out.size(), out.toString());
        // (?s) lets . match line breaks, so the pattern holds whatever the JSON layout, but the
        // keys must still appear in this order.
        assertTrue(out.get(0).matches("(?s)emails/.*\"from\": \"Alice\".*\"to\": \"Bob\".*\"toEmails\": \"bob@example.org\".*"
                + "\"subject\": \"Report\".*\"notes.txt\".*"), out.get(0));
        assertEquals("files/attached notes", out.get(1));
        assertFalse(out.get(0).contains("\"date\""), "read by SimpleJavaMail, as only POI sets the date");
    }

    @Test
    void splitsPdfIntoPagesAndTiffIntoFrames() throws Exception {
        // Each run writes to its own output folder so that page and frame counts can be checked
        // separately.
        run("-split", "-file", write("doc.pdf", TestFiles.pdf(3)).toString(), "-out", dir.resolve("pdf").toString());
        run("-split", "-file", write("scan.tiff", TestFiles.tiff(2)).toString(), "-out", dir.resolve("tiff").toString());

        List<Path> pdfs = files(dir.resolve("pdf"));
        assertEquals(3, pdfs.size());
        for (Path pdf : pdfs) {
            // Every piece is reloaded with PDFBox to prove it holds exactly one page, not just
            // that three files exist.
            try (PDDocument page = PDDocument.load(pdf.toFile())) {
                assertEquals(1, page.getNumberOfPages());
            }
        }
        List<Path> tiffs = files(dir.resolve("tiff"));
        assertEquals(2, tiffs.size());
        assertTrue(tiffs.get(0).toString().endsWith(".tiff"));

        // The input name pages has no extension at all.
        run("-split", "-file", write("pages", TestFiles.pdf(3)).toString(), "-out", dir.resolve("bare").toString());
        assertEquals(3, files(dir.resolve("bare")).size(), "a name with no dot is split too");
    }

    /**
     * Polling runs until the folder goes idle, so the timeout stops a run that never ends from
     * hanging the build.
     */
    @Test
    @Timeout(120)
    void pollsFolderRecursivelyThroughFilterAndStopsWhenIdle() throws Exception {
        // The zip sits one level down with a .txt beside it; only the zip reaches the output,
        // under the relative path sub/a.zip, which shows the walk is recursive and the filter
        // passes this zip but not this .txt.
        write("in/sub/a.zip", TestFiles.zip("a.txt", "alpha"));
        write("in/b.txt", "skipped by the filter".getBytes());

        run("-poll", "-in", dir.resolve("in").toString(), "-out", dir.resolve("out").toString());

        assertEquals(List.of("sub/a.zip/files/alpha"), contents(dir.resolve("out")));
    }

    @Test
    @Timeout(120)
    void repoKeepsPolledFilesFromASecondRun() throws Exception {
        // Both runs share the same repo folder, which is what lets the second run skip the file.
        write("in/a.zip", TestFiles.zip("a.txt", "alpha"));
        String[] args = {"-poll", "-in", dir.resolve("in").toString(), "-out", dir.resolve("out").toString(),
                "-r", dir.resolve("repo").toString()};

        run(args);
        // Only regular files are deleted and the folders stay, so files() below returns an empty
        // list instead of failing on a missing folder.
        files(dir.resolve("out")).forEach(p -> p.toFile().delete());
        run(args);

        assertEquals(List.of(), files(dir.resolve("out")));
        // repo/incoming naming a.zip shows the first run recorded the polled file there.
        assertTrue(Files.readString(dir.resolve("repo/incoming")).contains("a.zip"));
    }

    @Test
    void environmentOverridesOptions() throws Exception {
        Path zip = write("a.zip", TestFiles.zip("a.txt", "alpha"));

        // The child gets FILENAME and OUT while its arguments name a missing file and another
        // folder; exit code 0 and output under out, not other, show that the environment wins.
        assertEquals(0, java(Map.of("FILENAME", zip.toString(), "OUT", dir.resolve("out").toString()),
                "-file", "missing.zip", "-out", dir.resolve("other").toString()));

        assertEquals(List.of("files/alpha"), contents(dir.resolve("out")));
    }

    @Test
    void logOptionNamesTheLogbackConfiguration() throws Exception {
        Path log = dir.resolve("run.log");
        // The pattern %logger %msg%n prints the full logger name before the message, so the check
        // below uses contains, which matches the class's simple name followed by the message.
        Path config = write("logback.xml", ("<configuration><appender name='F' class='ch.qos.logback.core.FileAppender'>"
                + "<file>" + log + "</file><encoder><pattern>%logger %msg%n</pattern></encoder></appender>"
                + "<root level='DEBUG'><appender-ref ref='F'/></root></configuration>").getBytes());

        // The log file is read only after waitFor returns, so the child has exited and its
        // appender has finished writing.
        java(Map.of(), "-l", config.toString(), "-file", write("a.zip", TestFiles.zip("a.txt", "alpha")).toString(),
                "-out", dir.resolve("out").toString());

        assertTrue(Files.readString(log).contains("FileExtractorAPI Extract from file : a.zip"));
    }

    @Test
    void printsHelpAndVersion() {
        // Help is matched by one option line, while the version must equal 0.1 once the trailing
        // line break is trimmed.
        assertTrue(out("--help").contains("-poll, --poll"));
        assertEquals("0.1", out("--version").trim());
    }

    /**
     * Missing parent folders are created first, so names like in/sub/a.zip work, and the returned
     * path can be passed straight on as an argument.
     */
    private Path write(String name, byte[] bytes) throws IOException {
        Path path = dir.resolve(name);
        Files.createDirectories(path.getParent());
        return Files.write(path, bytes);
    }

    /**
     * main runs inside the test JVM, so it has to return rather than exit for the test to
     * continue.
     */
    private static void run(String... args) throws Exception {
        FileExtractorApplication.main(args);
    }

    private static String out(String... args) {
        // The original stream is restored in finally, so later tests print to the real console
        // even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            FileExtractorApplication.main(args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(stdout);
        }
        // Decoded with the platform default charset, the same one the PrintStream above encodes
        // with.
        return bytes.toString();
    }

    /** Starts the program in a child JVM with the given environment and returns its exit code. */
    private int java(Map<String, String> env, String... args) throws Exception {
        // The command is this JVM's own java binary with the test class path and the application's
        // main class, followed by args, so the child runs the same classes as the test.
        ProcessBuilder builder = new ProcessBuilder(Stream.concat(Stream.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), FileExtractorApplication.class.getName()),
                Stream.of(args)).collect(Collectors.toList()));
        // putAll adds to the inherited environment rather than replacing it, so an empty map
        // leaves the child with this JVM's environment.
        builder.environment().putAll(env);
        // Merged stdout and stderr go to a file in the temp folder rather than a pipe, so the
        // child cannot stall on a full pipe that nobody reads.
        builder.redirectErrorStream(true).redirectOutput(new File(dir.toFile(), "stdout"));
        return builder.start().waitFor();
    }

    /**
     * Walks the whole tree, keeps regular files and sorts them by path; a missing folder makes
     * Files.walk throw NoSuchFileException.
     */
    private static List<Path> files(Path folder) throws IOException {
        try (Stream<Path> paths = Files.walk(folder)) {
            return paths.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    /** Each file as its folder under the output folder, a slash, and its content, in that order. */
    private static List<String> contents(Path folder) throws IOException {
        // The file's own name is dropped and Windows separators are turned into slashes, so a file
        // under out/sub/a.zip/files holding alpha becomes sub/a.zip/files/alpha.
        return files(folder).stream().map(p -> {
            try {
                // A file lying directly in the folder relativizes to an empty path, so its entry
                // starts with a bare slash.
                return folder.relativize(p.getParent()).toString().replace(File.separatorChar, '/') + "/"
                        + Files.readString(p);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }).sorted().collect(Collectors.toList());
    }
}
