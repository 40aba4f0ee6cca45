/*
 * Callback with four methods, each of which receives the Call it acts on.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface ReviewListener {

	void media(Call call);
	
	void snapshots(Call call);
	
	void messages(Call call);
	
	void transcribe(Call call);
}
