/*
 * Callback interface that hands a chosen Theme to its single change method.
 */
package com.ralrino.ui.listener;

import com.ralrino.ui.Theme;

public interface ChangeThemeListener {

	void change(Theme theme);
}
