/*
 * Single-method callback with no arguments and no result, invoked through popupActionNotify.
 */
package com.ralrino.ui.listener;

public interface PopupActionNotificationListener {

	void popupActionNotify();
}
