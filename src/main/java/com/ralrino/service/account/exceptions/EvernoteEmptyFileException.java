/*
 * A checked exception for an empty file. Its message is built on each call from the stored file
 * name rather than passed to the superclass.
 */
package com.ralrino.service.account.exceptions;

public class EvernoteEmptyFileException extends Exception {
    private String fileName;

    public EvernoteEmptyFileException(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getMessage() {
        return "File " + fileName + " is empty and can't be posted to Evernote!";
    }
}
