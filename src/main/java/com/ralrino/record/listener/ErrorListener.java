/*
 * Lets a component be told of an error through a text message.
 */
package com.ralrino.record.listener;

public interface ErrorListener {
    public void onError(String message);
}
