/*
 * Extracts one file from disk and writes the results into an output folder. extractFiles reads the
 * file and passes its name, probed content type and bytes to FileExtractorAPI. saveFiles then
 * writes each returned CloudFileV02 under the output folder. @SneakyThrows lets the checked IO
 * exceptions escape these lambdas without being declared.
 */
package com.telmefen.dem.extractor.cli.file;

import com.telmefen.cloudevents.schema.CloudFileV02;
import com.telmefen.dem.extractor.core.FileExtractorAPI;

import io.vavr.control.Try;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneFileExtractor {

    private static final Logger log = LoggerFactory.getLogger(OneFileExtractor.class);

    public static void extract(String filename , String outFolder, boolean split) {
        // Only exceptions from the lambda given to of reach onFailure. An exception thrown while
        // saving inside onSuccess goes to the caller instead.
        Try
                .of(() -> extractFiles(filename,split))
                .onSuccess(files -> saveFiles(files,outFolder))
                .onFailure(throwable -> onError(throwable));
    }

    @SneakyThrows
    private static List<CloudFileV02> extractFiles(String filename, boolean split) {
        Path path = Paths.get(filename);
        // probeContentType can return null when the type cannot be determined, and that null is
        // passed on unchanged.
        String contentType = Files.probeContentType(path);
        byte[] bytes = Files.readAllBytes(path);
        return FileExtractorAPI.extract(path.getFileName().toString(),contentType, bytes,split);
    }

    @SneakyThrows
    private static void saveFiles(List<CloudFileV02> files, String outFolder) {
        Path folderPath = Path.of(outFolder);
        if (!Files.exists(folderPath)) {
            Files.createDirectories(folderPath);
        }
        files.forEach(file -> saveFile(file,folderPath));
    }

   @SneakyThrows
    private static void saveFile(CloudFileV02 file,Path outFolder) {
       Path base = outFolder.toAbsolutePath().normalize();
       Path path = Paths.get(outFolder.toString(),file.getName());
       // Names that resolve outside the folder, such as ../x, are refused. Both paths are made
       // absolute and normalized before the prefix check.
       if ( !path.toAbsolutePath().normalize().startsWith(base) ) {
           throw new IOException("Extracted file name outside of output folder: " + file.getName());
       }
       // For a nested name such as a/b.txt, this creates the missing parent folders. An existing
       // file is overwritten because of TRUNCATE_EXISTING.
       if (  !Files.exists(path) ) {
           Files.createDirectories(path.getParent());
       }
       Files.write(path,file.getBody(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private static void onError(Throwable throwable) {
        log.error("Extraction error",throwable);
    }

}
