package com.ralrino.conversation.listener;

import com.ralrino.conversation.ConversationType;

/**
 * Callback that receives the conversation type when a call ends.
 */
public interface CallStopListener {

  /**
   * When call will expire or cancel the method will be executed
   * 
   * @param conversationType
   */
  public void onStop(ConversationType conversationType);
}
