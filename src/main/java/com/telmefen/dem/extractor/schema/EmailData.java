/*
 * Carries one mail's sender, recipients, date, subject, headers and both bodies as strings, and
 * its attachments as a list of strings.
 */
package com.telmefen.dem.extractor.schema;

import java.util.List;

import lombok.Data;

@Data
public class EmailData {

    private String from;
    private String fromEmail;
    private String to;
    private String toEmails;
    private String cc;
    private String bcc;
    private String date;
    private String subject;
    private String headers;
    private String body;
    private String htmlBody;
    private List<String> attachments;
}
