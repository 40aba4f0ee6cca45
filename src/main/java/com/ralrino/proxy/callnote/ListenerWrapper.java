/*
 * Declares the two callback signatures through which event or call notifications are sent out,
 * each tagged with an action and an id.
 */
package com.ralrino.proxy.callnote;

import com.skype.Call;

import java.util.EventObject;

public interface ListenerWrapper {
	void listenerOut(String action, EventObject event, String id);
	void listenerOut(String action, Call call, String id);
}
