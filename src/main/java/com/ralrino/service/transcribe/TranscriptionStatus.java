/*
 * Maps the server's status text to a constant by exact name; null or unknown gives NOT_FOUND.
 */
package com.ralrino.service.transcribe;

public enum TranscriptionStatus {
    PROCESSING, FINISHED, ERROR, NOT_FOUND;

    public static TranscriptionStatus parse(String status) {
        try {
            return TranscriptionStatus.valueOf(status);
        } catch (Throwable e) {
            return NOT_FOUND;
        }
    }
}
