/*
 * Routes every sent and received chat message to the call tracker of the shared SkypeCallDetector,
 * but only while the static SettingsService.recordChat flag is set.
 */
package com.ralrino.proxy.record;

import com.ralrino.proxy.conversation.SettingsService;
import com.ralrino.proxy.conversation.SkypeCallDetector;
import com.skype.ChatMessage;
import com.skype.ChatMessageListener;

/**
 * Keeps the chat messages of the recorded call when chat recording is on
 */
public class ChatMessagesRecorder implements ChatMessageListener {

    private final SkypeCallDetector skypeCallDetector;

    public ChatMessagesRecorder(SkypeCallDetector skypeCallDetector) {
        this.skypeCallDetector = skypeCallDetector;
    }

    @Override
    public void chatMessageReceived(ChatMessage receivedChatMessage) {
        record(receivedChatMessage);
    }

    @Override
    public void chatMessageSent(ChatMessage sentChatMessage) {
        record(sentChatMessage);
    }

    private void record(ChatMessage chatMessage) {
        // The flag is read on each message, so changing it takes effect on the next one. Messages
        // that arrive while it is off are dropped, not held for later.
        if (SettingsService.recordChat) {
            skypeCallDetector.getCallTracker().addChatMessage(chatMessage);
        }
    }
}
