package com.ralrino.conversation.exceptions;

/**
 * Skype refused the connection; the status is the access status Skype reported
 */
public class SkypeConnectionException extends Exception {

    public SkypeConnectionException(String message, String status) {
        super(message + ": " + status);
    }
}
