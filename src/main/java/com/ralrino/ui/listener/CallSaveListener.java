package com.ralrino.ui.listener;

import com.ralrino.dao.Call;

import java.sql.SQLException;

/**
 * Notified when a call is saved
 */
public interface CallSaveListener {

	/**
	 * Called with the call that was saved; implementations may fail with a database error.
	 */
	void save(Call call) throws SQLException;
}
