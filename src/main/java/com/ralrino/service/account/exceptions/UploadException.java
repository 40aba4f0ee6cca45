/*
 * A checked upload exception that carries a message and a processed flag. The flag defaults to
 * false through the one-argument constructor and can be changed after construction.
 */
package com.ralrino.service.account.exceptions;

public class UploadException extends Exception {

    private boolean isProcessed;

    public UploadException(String message) {
        this(message, false);
    }

    public UploadException(String message, boolean isProcessed) {
        super(message);
        setIsProcessed(isProcessed);
    }

    public boolean isProcessed(){
        return  isProcessed;
    }
    public void setIsProcessed(boolean isProcessed){
        this.isProcessed = isProcessed;
    }
}
