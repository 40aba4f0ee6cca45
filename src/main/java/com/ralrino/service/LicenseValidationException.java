/*
 * A checked exception that carries only a message.
 */
package com.ralrino.service;

public class LicenseValidationException extends Exception {
    public LicenseValidationException(String message) {
        super(message);
    }
}
