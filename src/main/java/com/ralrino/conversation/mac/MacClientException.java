package com.ralrino.conversation.mac;

/**
 * Checked failure raised by the proxy clients; it carries only a message, with no cause attached.
 */
public class MacClientException extends Exception {
    /**
     * Constructor.
     * @param message exception description
     */
    public MacClientException(String message) {
        super(message);
    }
}
