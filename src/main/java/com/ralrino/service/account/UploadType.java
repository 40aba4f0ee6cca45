package com.ralrino.service.account;

/**
 * A part of a call that can be shared. {@link #getId()} is the message key of its label.
 */
public enum UploadType {

    TEXT("upload.text"),
    VIDEO("upload.video"),
    AUDIO("upload.audio"),
    SNAPSHOT("upload.snapshot"),
    SUBTITLES("upload.subtitles"),
    TRANSCRIPTION("upload.transcription");

    private String id;

    private UploadType(String id) { this.id = id; }

    public String getId() {
        return id;
    }
}
