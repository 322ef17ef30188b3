/*
 * Calls FileExtractorAPI.extract directly on in-memory mails, archives and PDFs, and turns the
 * returned files into sorted strings for the checks. A mail comes back as a JSON file under
 * emails/ plus its attachments under files/. A failure comes back as error.txt, with the failed
 * input kept beside it under files/.
 */
package com.telmefen.dem.extractor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmefen.cloudevents.schema.CloudFileV02;
import com.telmefen.dem.extractor.TestFiles;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FileExtractorAPITest {

    @Test
    void extractsEmlMailAsJsonAndAttachments() throws Exception {
        // A minimal multipart MIME mail with CRLF line ends: one plain-text body part, then one
        // attachment part named att.txt.
        String eml = "From: Carol <carol@example.org>\r\nTo: Dan <dan@example.org>\r\nSubject: Plain mail\r\n"
                + "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"XX\"\r\n\r\n"
                + "--XX\r\nContent-Type: text/plain\r\n\r\nHello Dan\r\n"
                + "--XX\r\nContent-Type: text/plain; name=\"att.txt\"\r\nContent-Disposition: attachment; filename=\"att.txt\"\r\n\r\n"
                + "attached text\r\n--XX--\r\n";

        List<String> out = extract("mail.eml", eml.getBytes(), false);

        assertEquals(2, out.size(), out.toString());
        // The body is expected as Hello Dan, without the CRLF that MIME counts as part of the
        // following boundary line.
        assertTrue(out.get(0).matches("(?s)emails/.*\"fromEmail\": \"carol@example.org\".*\"to\": \"Dan\".*\"toEmails\": \"dan@example.org\""
                + ".*\"subject\": \"Plain mail\".*\"body\": \"Hello Dan\".*\"att.txt\".*"), out.get(0));
        assertEquals("files/attached text", out.get(1));
    }

    @Test
    void poiExtractsTheMailThatSimpleJavaMailCannotRead() throws Exception {
        // msg(false) lacks the recipient display strings, which sends this mail down the POI path.
        List<String> out = extract("mail.msg", TestFiles.msg(false), false);

        assertEquals(2, out.size(), out.toString());
        // Only the POI path sets the date.
        assertTrue(out.get(0).matches("(?s)emails/.*\"date\".*\"subject\": \"Report\".*\"notes.txt\".*"), out.get(0));
        assertEquals("files/attached notes", out.get(1));
    }

    @Test
    void reportsBrokenZipUnreadableMailAndUnsplittablePdfInErrorTxt() throws Exception {
        byte[] zip = TestFiles.zip("a.txt", "a".repeat(100));
        // The local file header is 30 bytes and the name a.txt adds 5, so index 35 is the first
        // byte after the header.
        zip[35] = (byte) 0xff; // an invalid deflate block type at the start of the entry's data

        assertError(extract("bad.zip", zip, false), "bad.zip:java.util.zip.ZipException");
        // Only the prefix bad.msg: is fixed, so any exception type for the unreadable mail passes.
        assertError(extract("bad.msg", "not a mail".getBytes(), false), "bad.msg:");
        // split is true only for the PDF, because the failure under test comes from splitting it.
        assertError(extract("bad.pdf", "%PDF-1.4 broken".getBytes(), true), "bad.pdf:java.io.IOException");
    }

    /** The failed file is kept beside error.txt, which names it. */
    private static void assertError(List<String> out, String error) {
        // Sorting puts error.txt: before files/, and the error text begins with a line separator,
        // then the file name, a colon and the exception.
        assertEquals(2, out.size(), out.toString());
        assertTrue(out.get(0).startsWith("error.txt:" + System.lineSeparator() + error), out.get(0));
        assertTrue(out.get(1).startsWith("files/"), out.get(1));
    }

    /** Each file as its folder, a slash and its content, or as error.txt, a colon and its content. */
    private static List<String> extract(String name, byte[] bytes, boolean split) throws Exception {
        // The second argument is passed as null; a returned name such as files/x keeps only
        // files/, and each body is decoded with the platform default charset.
        return FileExtractorAPI.extract(name, null, bytes, split).stream()
                .map(f -> (f.getName().equals("error.txt") ? "error.txt:" : f.getName().split("/")[0] + "/")
                        + new String(f.getBody()))
                .sorted().collect(Collectors.toList());
    }
}
