/*
 * Immutable pair of upload name and encoded content; both fields are final and set only here.
 */
package com.ralsavik.at202.model;

/**
 * A record ready for upload: its date-time name and its Base64 content.
 */
public class RecordFile {
    public final String dateTime;
    public final String base64Content;

    public RecordFile(String dateTime, String base64Content) {
        this.dateTime = dateTime;
        this.base64Content = base64Content;
    }
}
