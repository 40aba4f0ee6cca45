package com.ralrino.ui.listener;

/**
 * Notified when an image is saved
 */
public interface ImageSaveListener {

	/**
	 * Receives the path of the saved image file and its index.
	 */
	void onSave(String filePath, Integer index);
}
