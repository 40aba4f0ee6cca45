package com.ralrino.ui.listener;

import com.ralrino.media.editor.tool.Point;

/**
 * Notified when a title is saved
 */
public interface TitlesSaveListener {

	/**
	 * Color travels as a string and duration as a boxed Integer.
	 */
	void onSave(String title, String color, Integer duration, Point point);
}
