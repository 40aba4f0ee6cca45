/*
 * Declares a callback that receives the conversation type of a detected process.
 */
package com.ralrino.conversation.listener;

import com.ralrino.conversation.ConversationType;

public interface ProcessListener {

	public void onProcessDetected(ConversationType conversationType);
}
