package com.ralrino.conversation.listener;

import com.ralrino.conversation.ConversationType;

/**
 * Callback that receives the conversation type when a call starts.
 */
public interface CallStartListener {

  /**
   * When call will be detected the method will be executed
   * 
   * @param conversationType
   */
  public void onStart(ConversationType conversationType);
}
