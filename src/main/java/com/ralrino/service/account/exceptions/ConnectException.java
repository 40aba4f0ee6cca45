/*
 * A checked exception that carries only a message.
 */
package com.ralrino.service.account.exceptions;

public class ConnectException extends Exception {

    public ConnectException(String msg) {
        super(msg);
    }
}
