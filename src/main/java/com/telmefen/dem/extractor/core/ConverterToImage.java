/*
 * Turns the files of an event into images of one configured format, PNG or JPEG, and returns them
 * as a "converted" event. The convert method picks a path from the exact content type: PDFs give
 * one image per page, TIFFs give one per frame, PNG, GIF and BMP are re-encoded, and JPEG is
 * passed through unchanged. Any other type becomes an error file. A failure inside one file's
 * conversion becomes an error entry that keeps the original body, so the other files still
 * convert. Only an exception that escapes convert turns the whole result into an error event.
 */
package com.telmefen.dem.extractor.core;

import com.telmefen.cloudevents.api.CloudEventFilesAPI;
import com.telmefen.cloudevents.api.CloudFileAPI;
import com.telmefen.cloudevents.schema.CloudEventFilesV02;
import com.telmefen.cloudevents.schema.CloudFileV02;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.slf4j.LoggerFactory;

public class ConverterToImage {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(ConverterToImage.class);
    /**
     * A second logger, from java.util.logging, used only when closing the stream in imageToImage
     * fails.
     */
    private static final Logger LOGGER = Logger.getLogger(ConverterToImage.class.getCanonicalName());

    private static final String EVENT_TYPE = "com.telmefen.dem.files.converted";
    private static final String EVENT_SOURCE = "/file-extractor";
    private final String imageContentType;
    /**
     * Used as the render resolution for PDF pages and passed to ImageIOUtil when PDF pages and
     * re-encoded images are written.
     */
    private final int dpi;
    private final String imageType;

    public ConverterToImage(int dpi, String imageType) {
        this.dpi = dpi;
        // Any value other than "jpeg" in any case, "jpg" included, falls back to "png". A null
        // imageType throws NullPointerException.
        this.imageType = imageType.equalsIgnoreCase("jpeg") ? "jpeg" : "png";
        // For example, "png" gives "image/png".
        this.imageContentType = "image/" + this.imageType;
    }

    public CloudEventFilesV02 process(CloudEventFilesV02 event) {
        List<CloudFileV02> files = new ArrayList<>();
        try {
            for (CloudFileV02 file : event.getData()) {
                // One input can give zero, one or many outputs. A PDF with no pages adds nothing.
                files.addAll(convert(file));
            }
            return CloudEventFilesAPI.ok(EVENT_TYPE, EVENT_SOURCE, files);
        } catch (Exception ex) {
            log.error(ex.toString());
            // Holds the outputs of the inputs converted before the exception.
            return CloudEventFilesAPI.error(EVENT_TYPE, EVENT_SOURCE, files, ex.toString());
        }
    }

    private List<CloudFileV02> convert(CloudFileV02 file) {
        List<CloudFileV02> result = new ArrayList<>(1);
        // The match is exact, so a type carrying parameters or different case falls to default. A
        // null content type throws NullPointerException, which process catches.
        switch (file.getContentType()) {
            case "application/pdf":
                result.addAll(pdfToImages(file));
                break;
            case "image/jpeg":
            case "image/jpg":
                // The file is returned as it is, even when the configured type is png.
                result.add(file);
                break;
            case "image/png":
                result.add(imageToImage(file));
                break;
            case "image/gif":
                result.add(imageToImage(file));
                break;
            case "image/bmp":
                result.add(imageToImage(file));
                break;
            case "image/tiff":
                result.addAll(tiffToImages(file));
                break;
            default:
                result.add(CloudFileAPI.error(file.getName(), file.getContentType(), file.getSize(), file.getBody(),
                    "Format not supported"));
                break;
        }
        return result;
    }

    private List<CloudFileV02> pdfToImages(CloudFileV02 pdf) {
        List<CloudFileV02> result = new ArrayList<>();
        try {
            // The body must hold Base64 text. Invalid input throws IllegalArgumentException, which
            // the catch below turns into an error file.
            byte[] bytes = Base64.getDecoder().decode(pdf.getBody());
            try (final PDDocument document = PDDocument.load(bytes)) {
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                // Pages are zero-based, so a three-page "report.pdf" with png gives report-0.png,
                // report-1.png and report-2.png.
                for (int page = 0; page < document.getNumberOfPages(); page++) {
                    // RGB rendering has no alpha channel.
                    BufferedImage bim = pdfRenderer.renderImageWithDPI(page, dpi, ImageType.RGB);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    ImageIOUtil.writeImage(bim, this.imageType, stream, dpi);
                    byte[] d = stream.toByteArray();
                    result.add(CloudFileAPI.ok(
                        replaceExt(pdf.getName(), String.valueOf(page)), this.imageContentType, d.length, d));
                    stream.close();
                }
            }
        } catch (Exception ex) {
            // A failure on any page drops the pages already rendered, so the caller gets a single
            // error file instead of a partial set.
            result.clear();
            result.add(CloudFileAPI.error(pdf.getName(), pdf.getContentType(), pdf.getSize(), pdf.getBody(),
                ex.toString()));
        }
        return result;
    }

    private CloudFileV02 imageToImage(CloudFileV02 image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            byte[] bytes = Base64.getDecoder().decode(image.getBody());
            InputStream in = new ByteArrayInputStream(bytes);
            // ImageIO.read returns null when no registered reader recognises the bytes.
            BufferedImage bim = ImageIO.read(in);
            ImageIOUtil.writeImage(bim, this.imageType, stream, dpi);
            byte[] d = stream.toByteArray();
            // No page suffix is added, so "photo.bmp" becomes "photo.png" when the type is png.
            return CloudFileAPI.ok(replaceExt(image.getName(), null), this.imageContentType, d.length, d);
        } catch (Exception e) {
            return CloudFileAPI.error(image.getName(), image.getContentType(), image.getSize(), image.getBody(), e.toString());
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so this catch only satisfies the
                // checked IOException.
                stream.close();
            } catch (IOException e) {
                LOGGER.severe(e.toString());
            }
        }
    }

    private List<CloudFileV02> tiffToImages(CloudFileV02 tiff) {
        List<CloudFileV02> result = new ArrayList<>(1);
        try {
            byte[] bytes = Base64.getDecoder().decode(tiff.getBody());
            List<byte[]> images = tiffToImageBytes(bytes);
            for (int page = 0; page < images.size(); page++) {
                byte[] d = images.get(page);
                // Each frame keeps its position as a zero-based suffix, for example scan-0.png and
                // scan-1.png.
                result.add(CloudFileAPI.ok(
                    replaceExt(tiff.getName(), String.valueOf(page)),
                    this.imageContentType,
                    images.get(page).length,
                    d));
            }
        } catch (Exception ex) {
            // As with PDFs, a failed frame discards the frames already converted and leaves one
            // error file.
            result.clear();
            result.add(CloudFileAPI.error(tiff.getName(), tiff.getContentType(), tiff.getSize(), tiff.getBody(),
                ex.toString()));
        }
        return result;
    }

    /**
     * Everything from the last dot onward is replaced, for example ("a.b.pdf", "2") gives
     * "a.b-2.png". A name with no dot is kept whole, so ("doc", "2") gives "doc-2.png".
     */
    private String replaceExt(String filename, String number) {
        // A null or empty number adds no suffix, which is how imageToImage keeps a single image's
        // base name.
        return (filename.contains(".") ? filename.substring(0, filename.lastIndexOf(".")) : filename) + (number != null && !number.isEmpty() ? "-" + number : "") + "." + this.imageType;
    }

    private List<byte[]> tiffToImageBytes(byte[] tiff) throws Exception {
        ImageIO.getReaderFormatNames();

        List<byte[]> result = new ArrayList<>();

        ByteArrayInputStream bais = new ByteArrayInputStream(tiff);
        try (ImageInputStream in = ImageIO.createImageInputStream(bais)) {
            // If no TIFF reader is registered, the list stays empty and the TIFF produces no
            // output files and no error.
            Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
            if (readers.hasNext()) {
                ImageReader ir = readers.next();
                ir.setInput(in);
                // getNumImages(true) makes the reader scan the whole stream to count the frames,
                // and the frames are read in stream order.
                for (int i = 0, frameCount = ir.getNumImages(true); i < frameCount; i++) {
                    BufferedImage bufferedImage = ir.read(i);
                    byte[] bytes = frameToImageBytes(bufferedImage);
                    result.add(bytes);
                }
            }
            return result;
        }
    }

    private byte[] frameToImageBytes(BufferedImage bufferedImage) throws Exception {
        try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
            // Encodes in the configured imageType, but without the DPI argument that the PDF and
            // image paths pass.
            ImageIOUtil.writeImage(bufferedImage, this.imageType, stream);
            return stream.toByteArray();
        }
    }
}
