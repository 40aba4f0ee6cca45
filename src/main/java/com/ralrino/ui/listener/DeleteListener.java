/*
 * Callback that DeleteCell's button invokes with the Call shown in that cell's row.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

public interface DeleteListener {

	void delete(Call call);
}
