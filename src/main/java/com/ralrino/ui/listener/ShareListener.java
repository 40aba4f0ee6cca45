/*
 * Callback that receives a list of UploadType values through its save method.
 */
package com.ralrino.ui.listener;

import com.ralrino.service.account.UploadType;

import java.util.List;

public interface ShareListener {

	void save(List<UploadType> uploadTypes);
}
