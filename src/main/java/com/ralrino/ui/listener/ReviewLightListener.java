/*
 * Callback that receives a Call together with Bounds on the screen through its review method.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

import javafx.geometry.Bounds;

public interface ReviewLightListener {

	void review(Bounds bounds, Call call);
}
