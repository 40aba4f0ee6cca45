/*
 * Checked exception AccessCheckerImpl throws for a key missing from its matrix.
 */
package com.ralrino.service.security;

public class UnknownPermissionException extends Exception {
    public UnknownPermissionException(String message) {
        super(message);
    }
}
