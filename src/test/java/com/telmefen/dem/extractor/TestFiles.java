/*
 * Builds in-memory inputs for the extractor tests and returns each as bytes: zip archives, PDFs of
 * blank pages, multi-frame TIFFs and an Outlook .msg compound file. The zip, PDF and TIFF builders
 * drive the JDK, PDFBox and ImageIO writers directly. msg lays out POI directory entries by hand,
 * naming each stream after a property id and a type suffix. It relies on unicode to write one
 * UTF-16LE string stream and on properties to write one fixed-size properties stream.
 */
package com.telmefen.dem.extractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/** Builds the inputs of the tests. */
public class TestFiles {

    /** Entries as name, content pairs; a name ending in "/" is a folder, a byte[] content is taken as is. */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The array is read in name, content pairs, so an odd count makes entries[i + 1] run
            // past the end and throw ArrayIndexOutOfBoundsException.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                // Strings are encoded with the platform default charset; a "docs/" name with ""
                // content becomes an empty folder entry.
                zip.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes());
                zip.closeEntry();
            }
        }
        // The array is taken only after try-with-resources closes the zip stream, because closing
        // writes the central directory the archive needs.
        return bytes.toByteArray();
    }

    public static byte[] pdf(int pages) throws IOException {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    public static byte[] tiff(int frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // next() throws NoSuchElementException if ImageIO has no TIFF writer registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            // A write sequence lets one file hold several images, and each writeToSequence call
            // adds one frame, so tiff(2) yields a two-frame file.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames; i++) {
                // Every frame is the same blank 20 by 10 RGB image, written with no metadata and
                // no write parameters.
                writer.writeToSequence(new IIOImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), null, null), null);
            }
            writer.endWriteSequence();
        }
        // The bytes are read after the image stream is closed, so everything it cached has been
        // flushed into the buffer.
        return bytes.toByteArray();
    }

    /**
     * An Outlook mail from alice to bob with the subject "Report" and one attachment, notes.txt. Without the display
     * names of its recipients, SimpleJavaMail cannot read it.
     */
    public static byte[] msg(boolean displayRecipients) throws IOException {
        try (POIFSFileSystem fs = new POIFSFileSystem(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            DirectoryEntry root = fs.getRoot();
            // The top-level properties stream holds only 32 zero bytes, with no fixed-size
            // properties after them.
            root.createDocument("__properties_version1.0", new ByteArrayInputStream(new byte[32]));
            unicode(root, "0037", "Report");
            unicode(root, "1000", "Report body");
            unicode(root, "0C1A", "Alice");
            unicode(root, "0042", "Alice");
            unicode(root, "0C1F", "alice@example.org");
            unicode(root, "001A", "IPM.Note");
            // When false, these three display streams are left out, which the POI-path test uses,
            // while the recipient storage below is written either way.
            if (displayRecipients) {
                unicode(root, "0E04", "Bob");
                unicode(root, "0E03", "");
                unicode(root, "0E02", "");
            }
            // Recipient and attachment storages carry an 8-digit hex index suffix, and this mail
            // has exactly one of each, both #00000000.
            DirectoryEntry recipient = root.createDirectory("__recip_version1.0_#00000000");
            // Each sub-storage gets its own properties stream with one integer property, next to
            // its string streams.
            properties(recipient, 0x0C15, 1);
            unicode(recipient, "3001", "Bob");
            unicode(recipient, "39FE", "bob@example.org");
            DirectoryEntry attachment = root.createDirectory("__attach_version1.0_#00000000");
            properties(attachment, 0x3705, 1);
            unicode(attachment, "3707", "notes.txt");
            // The attachment body uses a different type suffix than the 001F of string streams,
            // and its bytes go in as is rather than as UTF-16LE, so the extracted file reads
            // "attached notes".
            attachment.createDocument("__substg1.0_37010102", new ByteArrayInputStream("attached notes".getBytes()));
            fs.writeFilesystem(bytes);
            return bytes.toByteArray();
        }
    }

    /**
     * Builds the stream name from a 4-digit property id plus the 001F suffix and stores the value
     * as UTF-16LE with no terminator; for example ("0037", "Report") writes 12 bytes to
     * __substg1.0_0037001F, and "" writes an empty stream.
     */
    private static void unicode(DirectoryEntry dir, String property, String value) throws IOException {
        dir.createDocument("__substg1.0_" + property + "001F",
                new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_16LE)));
    }

    /** The properties stream of a recipient or attachment with one 32-bit integer property. */
    private static void properties(DirectoryEntry dir, int property, int value) throws IOException {
        // Lays out an 8-byte header and then one 16-byte entry: two shorts (3, then the id), the
        // int 6, the value and 4 trailing bytes; 8 + 2 + 2 + 4 + 4 = 20 bytes are written and the
        // last 4 stay zero.
        ByteBuffer b = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // The skipped header stays zero because ByteBuffer.allocate zero-fills the array.
        b.position(8);
        b.putShort((short) 3).putShort((short) property).putInt(6).putInt(value);
        dir.createDocument("__properties_version1.0", new ByteArrayInputStream(b.array()));
    }
}
