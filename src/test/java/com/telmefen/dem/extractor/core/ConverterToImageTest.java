/*
 * Drives ConverterToImage, built with 72 and an image type, over events made by
 * CloudEventFilesAPI.ok, and checks the names, content types, statuses and readability of the
 * files it returns. Input bodies are given Base64-encoded, while output bodies are read by ImageIO
 * directly as image bytes.
 */
package com.telmefen.dem.extractor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.telmefen.cloudevents.api.CloudEventFilesAPI;
import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudFileV02;
import com.telmefen.dem.extractor.TestFiles;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ConverterToImageTest {

    @Test
    void turnsEachPdfPageIntoAnImage() throws Exception {
        // Pages are numbered from 0 and joined to the base name with a dash, so a two-page doc.pdf
        // gives doc-0.png and doc-1.png.
        List<CloudFileV02> images = convert("png", CloudFileAPI.ok("doc.pdf", "application/pdf", 0, base64(TestFiles.pdf(2))));

        assertEquals(2, images.size());
        assertEquals("doc-0.png", images.get(0).getName());
        assertEquals("doc-1.png", images.get(1).getName());
        assertEquals("image/png", images.get(1).getContentType());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(images.get(1).getBody())));
    }

    @Test
    void turnsTiffFramesIntoJpegsAndRejectsOtherTypes() throws Exception {
        // Three inputs give four results in input order: bad.png fails at index 0, the two-frame
        // scan gives scan-0 and scan-1 at indexes 1 and 2, and a.txt, whose body is not even
        // Base64, is rejected at index 3.
        List<CloudFileV02> images = convert("jpeg",
                CloudFileAPI.ok("bad.png", "image/png", 1, base64("x".getBytes())),
                CloudFileAPI.ok("scan", "image/tiff", 0, base64(TestFiles.tiff(2))),
                CloudFileAPI.ok("a.txt", "text/plain", 1, "a".getBytes()));

        assertEquals(4, images.size());
        assertEquals(CloudFileV02.Status.ERROR, images.get(0).getStatus());
        assertEquals("scan-1.jpeg", images.get(2).getName());
        assertNotNull(ImageIO.read(new ByteArrayInputStream(images.get(2).getBody())));
        assertEquals(CloudFileV02.Status.ERROR, images.get(3).getStatus());
        assertEquals("Format not supported", images.get(3).getError());
    }

    private static List<CloudFileV02> convert(String imageType, CloudFileV02... files) {
        return new ConverterToImage(72, imageType)
                .process(CloudEventFilesAPI.ok("type", "/source", List.of(files))).getData();
    }

    /**
     * Returns encoded bytes rather than a String, because CloudFileAPI.ok takes the body as byte[]
     * here.
     */
    private static byte[] base64(byte[] bytes) {
        return Base64.getEncoder().encode(bytes);
    }
}
