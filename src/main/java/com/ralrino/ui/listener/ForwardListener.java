/*
 * Callback for forwarding calls, with three overloads for one call, several calls, or screen
 * bounds. ForwardCell uses the account-type form with null upload types. ForwardLightCell uses the
 * bounds form.
 */
package com.ralrino.ui.listener;

import com.ralrino.dao.Call;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.UploadType;

import java.util.List;

import javafx.geometry.Bounds;

public interface ForwardListener {

	void forward(AccountType type, Call call, List<UploadType> uploadTypes);
	
	void forward(AccountType type, List<Call> calls, List<UploadType> uploadTypes);
	
	void forward(Bounds bounds, Call call);
}
