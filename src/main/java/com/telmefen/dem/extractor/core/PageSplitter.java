/*
 * Expands each multi-page PDF or TIFF in a file event into one file per page and passes every
 * other content type through unchanged, emitting a "splitter" event. `split(event)` loops over the
 * files, `split(file)` dispatches on the exact content type, and `splitPdf` and `splitTiff` do the
 * per-format work. Page files are named by `replaceExt` with a zero-based page index. If a single
 * file fails, its pages are replaced by one error entry carrying the original body. An exception
 * at event level returns an error event with the files gathered so far.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import lombok.extern.slf4j.Slf4j;
import org.apache.pdfbox.multipdf.Splitter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;

@Slf4j
public class PageSplitter {
  /**
   * This `java.util.logging` logger is used only when closing a page buffer fails. Everything else
   * goes through the Lombok slf4j `log`.
   */
  private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(PageSplitter.class.getCanonicalName());
  private static final String EVENT_TYPE = "com.telmefen.dem.files.splitter";
  private static final String EVENT_SOURCE = "/file-extractor";

  public static CloudEventFilesV02 split(CloudEventFilesV02 event) {
    log.debug("Starts");
    List<CloudFileV02> files = new ArrayList<>();
    try {
      for (CloudFileV02 file : event.getData()) {
        files.addAll(split(file));
      }
      return CloudEventFilesAPI.ok(EVENT_TYPE, EVENT_SOURCE, files);
    } catch (Exception ex) {
      log.error(ex.toString());
      return CloudEventFilesAPI.error(EVENT_TYPE, EVENT_SOURCE, files, ex.toString());
    }
  }

  private static List<CloudFileV02> split(CloudFileV02 file) {
    List<CloudFileV02> result = new ArrayList<>(1);

    // Matching is exact, so a value such as "application/pdf; charset=x" falls to the default
    // pass-through. A null content type makes the string switch throw, which the event-level catch
    // turns into an error event.
    switch (file.getContentType()) {
      case "application/pdf":
        result.addAll(splitPdf(file));
        break;
      case "image/tiff":
        result.addAll(splitTiff(file));
        break;
      default:
        result.add(file);
    }

    return result;
  }


  private static List<CloudFileV02> splitPdf(CloudFileV02 pdf) {
    log.debug("Splitting file : {}", pdf.getName());
    List<CloudFileV02> result = new ArrayList<>();
    try {
      List<PDDocument> pages = new ArrayList<>(1);
      PDDocument document = PDDocument.load(pdf.getBody());
      try {
        Splitter splitter = new Splitter();
        // PDFBox's `Splitter` by default yields one single-page `PDDocument` per page.
        pages.addAll(splitter.split(document));
        for (int i = 0; i < pages.size(); i++) {
          // For example, "scan.pdf" with three pages yields "scan-0.pdf", "scan-1.pdf" and
          // "scan-2.pdf".
          result.add(pageToCloudFile(pages.get(i), replaceExt(pdf.getName(), String.valueOf(i))));
        }
      } finally {
        // The source document and every page document are closed even when saving throws. A close
        // failure on a page is only logged so the rest still close.
        if (document != null) document.close();
        pages.forEach(pdDocument -> {
          try {
            pdDocument.close();
          } catch (IOException e) {
            log.error(e.toString());
          }
        });
      }
    } catch (Exception ex) {
      log.error(ex.toString());
      // Pages already produced are discarded so the output for this file is only the error entry
      // with the original bytes.
      result.clear();
      result.add(CloudFileAPI.error(pdf.getName(), pdf.getContentType(), pdf.getSize(), pdf.getBody(), ex.toString()));
    }
    return result;
  }

  private static CloudFileV02 pageToCloudFile(PDDocument pdDocument, String name) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    try {
      // An IOException here yields an error entry with an empty body for that page only; the other
      // pages are still emitted.
      pdDocument.save(stream);
      byte[] d = stream.toByteArray();
      return CloudFileAPI.ok(name, "application/pdf", d.length, d);
    } catch (IOException e) {
      return CloudFileAPI.error(name, "application/pdf", 0, new byte[0], e.toString());
    } finally {
      try {
        stream.close();
      } catch (IOException e) {
        LOGGER.severe(e.toString());
      }
    }
  }

  private static List<CloudFileV02> splitTiff(CloudFileV02 tiff) {
    log.debug("Splitting file : {}", tiff.getName());
    List<CloudFileV02> result = new ArrayList<>(1);
    try {
      List<byte[]> pages = splitTiff(tiff.getBody());
      for (int page = 0; page < pages.size(); page++) {
        byte[] d = pages.get(page);
        // Each page keeps the input's content type and gets its own byte length.
        result.add(CloudFileAPI.ok(replaceExt(tiff.getName(), String.valueOf(page)), tiff.getContentType(), pages.get(page).length, d));
      }
    } catch (Exception ex) {
      log.error("Tiff split error", ex);
      result.clear();
      result.add(CloudFileAPI.error(tiff.getName(), tiff.getContentType(), tiff.getSize(), tiff.getBody(), ex.toString()));
    }
    return result;
  }

  private static String replaceExt(String filename, String number) {
    // Traces: ("a.b.tif", "2") finds the last dot at 3 and returns "a.b-2.tif". ("noext", "0")
    // returns "noext-0". A null or empty number returns the name unchanged.
    int dot = filename.contains(".") ? filename.lastIndexOf(".") : filename.length();
    return filename.substring(0, dot) +
        ((number != null && !number.isEmpty()) ? ("-" + number) : (""))
        + filename.substring(dot);
  }

  /**
   * Split TIFF in different byte[] objects
   *
   * @param tiff - original tiff
   * @return - list of single page tiffs
   */
  private static List<byte[]> splitTiff(byte[] tiff) throws Exception {
    List<byte[]> result = new ArrayList<>();
    ByteArrayInputStream bais = new ByteArrayInputStream(tiff);
    try (ImageInputStream in = ImageIO.createImageInputStream(bais)) {
      // Only the first registered TIFF reader is used. If none is available the list stays empty,
      // and the input file then produces no output entries.
      Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
      if (readers.hasNext()) {
        ImageReader ir = readers.next();
        ir.setInput(in);
        // Passing `true` lets the reader scan the whole stream to count frames rather than failing
        // when the count is not known up front.
        int frameCount = ir.getNumImages(true);
        for (int i = 0; i < frameCount; i++) {
          byte[] bytes = tiffBytes(ir.read(i));
          result.add(bytes);
        }
      }
      return result;
    }
  }

  private static byte[] tiffBytes(BufferedImage bufferedImage) throws Exception {
    try (ByteArrayOutputStream stream = new ByteArrayOutputStream()) {
      // Each frame is re-encoded from its decoded pixels rather than copied from the original
      // frame bytes.
      ImageIOUtil.writeImage(bufferedImage, "tiff", stream);
      return stream.toByteArray();
    }
  }
}
