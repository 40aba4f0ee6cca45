/*
 * Follows Skype calls only while connected is set: process attaches a status listener once per
 * call, and statusChanged puts calls in progress into inProgressCalls and removes finished calls
 * from both sets. The CallTracker collects the partner id of every call that goes in progress, and
 * keeps chat messages only between recorderInitialized and onStop. recorderInitialized also reads
 * the static SettingsService fields to decide whether the partners of the calls in progress are
 * sent the recording notice.
 */
package com.ralrino.proxy.conversation;

import com.ralrino.proxy.Logger;
import com.skype.Call;
import com.skype.ChatMessage;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Follows the Skype calls: the calls it has seen and the calls in progress, and the participants and chat messages
 * of the recorded call in its call tracker.
 */
public class SkypeCallDetector {

    private static final Logger LOGGER = Logger.getLogger(SkypeCallDetector.class);

    /**
     * Any of these statuses ends the tracking of a call; every other status but INPROGRESS leaves
     * both sets unchanged.
     */
    private static final List<Call.Status> FINISHED_STATUSES = Arrays.asList(Call.Status.FINISHED, Call.Status.CANCELLED,
            Call.Status.FAILED, Call.Status.MISSED, Call.Status.REFUSED, Call.Status.BUSY, Call.Status.UNPLACED);

    /**
     * Concurrent key sets let getConversationUsers iterate while status changes add or remove
     * calls.
     */
    private final Set<Call> processedCalls = ConcurrentHashMap.newKeySet();
    private final Set<Call> inProgressCalls = ConcurrentHashMap.newKeySet();
    private final CallTracker callTracker = new CallTracker();
    /**
     * Until this is set, process ignores every call.
     */
    private volatile boolean connected = false;

    /**
     * The participants and chat messages of the recorded call
     */
    public static class CallTracker {
        private final List<String> participants = new ArrayList<>();
        private final List<ChatMessage> chatMessages = new ArrayList<>();
        /**
         * Gates addChatMessage only; participants are added whatever its value.
         */
        private boolean inprogress = false;

        /**
         * reset clears the lists, while finish below only clears the flag, so the participants and
         * messages can still be read after the recording stops.
         */
        public synchronized void reset() {
            participants.clear();
            chatMessages.clear();
            inprogress = false;
        }

        public synchronized void setInprogress(boolean inprogress) {
            this.inprogress = inprogress;
        }

        public synchronized void finish() {
            inprogress = false;
        }

        public synchronized void addParticipant(String participant) {
            if (!participants.contains(participant)) {
                participants.add(participant);
            }
        }

        /**
         * Returns a copy, so callers iterate without holding the tracker's lock.
         */
        public synchronized List<String> getParticipants() {
            return new ArrayList<>(participants);
        }

        public synchronized void addChatMessage(ChatMessage chatMessage) {
            if (inprogress) {
                chatMessages.add(chatMessage);
            }
        }

        public synchronized List<ChatMessage> getChatMessages() {
            return new ArrayList<>(chatMessages);
        }
    }

    /**
     * Follows a call Skype reports, once
     */
    public void process(Call call) throws SkypeException {
        // connected is checked first, so nothing is recorded while disconnected; add returns false
        // for a call already present, so its listener is attached once.
        if (connected && processedCalls.add(call)) {
            call.addCallStatusChangedListener(status -> statusChanged(call, status));
            // The current status is applied at once, so a call found already in progress is
            // counted without waiting for a change.
            statusChanged(call, call.getStatus());
        }
    }

    private void statusChanged(Call call, Call.Status status) throws SkypeException {
        LOGGER.info("Call " + call.getId() + ": " + status);
        if (status == Call.Status.INPROGRESS) {
            inProgressCalls.add(call);
            callTracker.addParticipant(call.getPartnerId());
        } else if (FINISHED_STATUSES.contains(status)) {
            inProgressCalls.remove(call);
            // Removing the call here lets process take the same call again later.
            processedCalls.remove(call);
        }
    }

    /**
     * Follows every call Skype has going
     */
    public void processAllCalls() {
        try {
            // A SkypeException from any call is logged and ends the loop, so the remaining calls
            // are not processed in this pass.
            for (Call call : Skype.getAllActiveCalls()) {
                process(call);
            }
        } catch (SkypeException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Callnote has started recording: the call is tracked, and the participants are told when the settings say so
     */
    public void recorderInitialized() {
        callTracker.setInprogress(true);
        // A notice is sent only when sending is on and the message is not blank.
        if (SettingsService.messageSend && StringUtils.isNotBlank(SettingsService.notifyCallRecording)) {
            try {
                // A failure for one partner ends the loop, so later partners get no notice.
                for (User user : getConversationUsers()) {
                    Skype.chat(user.getId()).send(SettingsService.notifyCallRecording);
                }
            } catch (SkypeException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Callnote has stopped recording
     */
    public void onStop() {
        callTracker.finish();
    }

    /**
     * @return the partners of the calls in progress
     */
    public List<User> getConversationUsers() throws SkypeException {
        List<User> users = new ArrayList<>();
        for (Call call : inProgressCalls) {
            users.add(call.getPartner());
        }
        return users;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * The live sets are returned, not copies, so callers see later changes and can change them.
     */
    public Set<Call> getInProgressCalls() {
        return inProgressCalls;
    }

    public Set<Call> getProcessedCalls() {
        return processedCalls;
    }

    public CallTracker getCallTracker() {
        return callTracker;
    }
}
