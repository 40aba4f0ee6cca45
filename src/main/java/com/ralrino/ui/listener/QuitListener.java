/*
 * Single-method callback that takes a Runnable in onQuit and returns a boolean to its caller.
 */
package com.ralrino.ui.listener;

public interface QuitListener {

	boolean onQuit(Runnable onQuitRunnable);
}
