/*
 * A checked exception that stores an EDAMErrorCode and a parameter string. It passes no message to
 * the superclass, and no accessors are defined here.
 */
package com.ralrino.service.account.exceptions;

import com.evernote.edam.error.EDAMErrorCode;

public class EvernoteAuthException extends java.lang.Exception {
    private EDAMErrorCode errorCode;
    private String parameter;

    public EvernoteAuthException(EDAMErrorCode errorCode, String parameter) {
        this.errorCode = errorCode;
        this.parameter = parameter;
    }
}
