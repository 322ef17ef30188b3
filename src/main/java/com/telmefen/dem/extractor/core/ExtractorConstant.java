/*
 * Groups the exact MIME types that Extractor and MsgExtractor match to decide what to unpack. It
 * also holds a set of string constants, each of whose value equals its name.
 */
package com.telmefen.dem.extractor.core;

public class ExtractorConstant {

    public enum FORMAT {
        OUTLOOK("application/vnd.ms-outlook"),
        RFC822("message/rfc822"),
        ZIP("application/zip");

        /**
         * Compared with equals against detected types, so any difference in case or parameters
         * does not match.
         */
        public String contentType;

        FORMAT(String contentType) {
            this.contentType = contentType;
        }
    }

    public static final String INITIAL_CONTENT_TYPE = "INITIAL_CONTENT_TYPE";
    public static final String FILE_CONTAINS_ZIP = "FILE_CONTAINS_ZIP";
    public static final String FILE_CONTAINS_MSG = "FILE_CONTAINS_MSG";
    public static final String FILE_CONTAINS_RFC822 = "FILE_CONTAINS_RFC822";
    public static final String STATUS_HEADER = "STATUS_HEADER";
    public static final String ERROR_HEADER = "ERROR_HEADER";
}
