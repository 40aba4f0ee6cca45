/*
 * Callback that EditCell's button invokes with the Call shown in that cell's row.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface EditListener {

	void edit(Call call);
}
