/*
 * Callback contract: implementers perform their action when handle() is called.
 */
package com.ralrino.record;

public interface RecorderActionHandler {
    public void handle();
}
