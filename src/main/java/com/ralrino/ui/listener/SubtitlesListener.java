package com.ralrino.ui.listener;

/**
 * Notified when subtitle check box is changed
 */
public interface SubtitlesListener {

	/**
	 * Carries no value; listeners must read the checkbox state themselves.
	 */
	void changeSubtitlesCheckbox();
}
