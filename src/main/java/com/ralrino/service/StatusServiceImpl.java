/*
 * Keeps a short, newest-first list of status messages for the UI, redraws every registered
 * renderer whenever it changes, and tells status-change listeners when a tracked process changes
 * state. A caller opens a process with appendProcess, keeps the returned id, and later marks it
 * successful or failed through showProcessOk or showProcessError. appendOk, appendError and
 * appendMessage post one-off messages without notifying status-change listeners. Every insert or
 * update goes through the private appendMessage, while a task scheduled in init removes expired
 * messages in the background.
 */
package com.ralrino.service;

import com.ralrino.ui.StatusRenderer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope("singleton")
public class StatusServiceImpl implements StatusService {
    @Autowired
    private ScheduledExecutorService taskExecutor;
    /**
     * appendMessage inserts at the front, so index 0 holds the newest message; the list is also
     * the monitor shared by rendering, trimming and expiry.
     */
    private ObservableList<Message> messages = FXCollections.observableArrayList();
    private List<StatusChangeListener> changeListeners = new ArrayList<>();
    private List<StatusRenderer> renderers = new ArrayList<>();
    /**
     * appendMessage also calls this directly, so init must run before any message is posted.
     */
    private ListChangeListener<Message> changeListener;

    @PostConstruct
    public void init() {
        // Ignores the Change details and hands every renderer the whole live list, on whichever
        // thread changed it, including the executor thread during expiry.
        changeListener = new ListChangeListener<Message>() {
            @Override
            public void onChanged(Change<? extends Message> c) {
                synchronized (messages) {
                    getRenderers().forEach(renderer -> renderer.onRenderMessages(messages));
                }
            }
        };
        messages.addListener(changeListener);
        // Periodically drop messages older than 10 seconds
        taskExecutor.scheduleAtFixedRate(() -> {
            synchronized (messages) {
                Date now = new Date();
                // Walks backwards so a removal never shifts an unvisited entry, and each removal
                // redraws the renderers. A message stamped at 5000 ms with a live period of 10000
                // ms survives a run at exactly 15000 ms, because the test is strictly less-than.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    Message msg = messages.get(i);
                    if (msg.getTimeStamp().getTime() + MESSAGES_LIVE_PERIOD < now.getTime()) {
                        messages.remove(msg);
                    }
                }
            }
        }, MESSAGES_CHECK_PERIOD_DELAY, MESSAGES_CHECK_PERIOD, TimeUnit.MILLISECONDS);
    }

    private String newMessageId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public synchronized void addStatusChangeListener(StatusChangeListener listener) {
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    @Override
    public synchronized void deleteStatusChangeListener(StatusChangeListener listener) {
        if (listener != null && changeListeners.contains(listener)) {
            changeListeners.remove(listener);
        }
    }

    @Override
    public String appendProcess(String message) {
        // Listeners see a NONE to ONGOING transition for the returned id.
        String result = newMessageId();
        appendMessage(message, result, Status.ONGOING);
        Status oldStatus = Status.NONE;
        fireChangeEvent(result, oldStatus, Status.ONGOING, null);
        return result;
    }

    /**
     * Listeners run synchronously, in registration order, on the caller's thread.
     */
    private void fireChangeEvent(String messageId, Status oldStatus, Status newStatus, Object context) {
        StatusChangeEvent event = new StatusChangeEvent();
        event.context = context;
        event.oldStatus = oldStatus;
        event.newStatus = newStatus;
        event.messageId = messageId;
        for (StatusChangeListener cl : changeListeners) {
            cl.onStatusChanged(event);
        }
    }

    @Override
    public void showProcessOk(String message, String processId) {
        // The old status must be read before appendMessage overwrites it. A null or unknown id
        // gives NONE; a null id stores the message under a fresh random id, while the event still
        // carries the id as passed.
        Status oldStatus = getOldMessageStatus(processId);
        appendMessage(message, StringUtils.defaultString(processId, newMessageId()), Status.SUCCESSFUL);
        fireChangeEvent(processId, oldStatus, Status.SUCCESSFUL, null);
    }

    private Status getOldMessageStatus(String processId) {
        Message msg = messageById(processId);
        Status oldStatus = Status.NONE;
        if (msg != null) {
            oldStatus = msg.getStatus();
        }
        return oldStatus;
    }

    @Override
    public void showProcessError(String message, String processId) {
        Status oldStatus = getOldMessageStatus(processId);
        appendMessage(message, StringUtils.defaultString(processId, newMessageId()), Status.FAILED);
        fireChangeEvent(processId, oldStatus, Status.FAILED, null);
    }

    @Override
    public void showProcessOk(String processId) {
        // Does nothing for an unknown or already expired id; otherwise keeps the text and changes
        // only the status.
        Message message = messageById(processId);
        if (message != null) {
            showProcessOk(message.getMessage(), message.getId());
        }
    }

    @Override
    public void showProcessError(String processId) {
        Message message = messageById(processId);
        if (message != null) {
            showProcessError(message.getMessage(), message.getId());
        }
    }

    @Override
    public String appendMessage(String message, Status status) {
        String result = newMessageId();
        appendMessage(message, result, status);
        return result;
    }

    @Override
    public String appendError(String message) {
        return appendMessage(message, Status.FAILED);
    }

    @Override
    public String appendOk(String message) {
        return appendMessage(message, Status.SUCCESSFUL);
    }

    private void appendMessage(String message, String processId, Status status) {
        // An existing id is updated in place at its current position; a new id is inserted at the
        // front, which notifies renderers before its text and status are set.
        Message msg = messageById(processId);
        synchronized (messages) {
            if (msg == null) {
                msg = new Message();
                msg.setId(processId);
                messages.add(0, msg);
            }
            // Keep at most 3 messages, dropping the oldest finished one
            if (messages.size() > MESSAGES_CAPACITY) {
                int delIndex = -1;
                // Scans from the oldest end and stops at index 1, so the newest message is never
                // dropped. At most one non-ONGOING message goes per call, and if all older ones
                // are ONGOING the list stays above capacity.
                for (int i = messages.size() - 1; i > 0; i--) {
                    Message m = messages.get(i);
                    if (!Status.ONGOING.equals(m.getStatus())) {
                        delIndex = i;
                        break;
                    }
                }
                if (delIndex >= 0) {
                    messages.remove(delIndex);
                }
            }
            msg.setMessage(message);
            msg.setStatus(status);
        }
        Message changedMsg = msg;
        // Setting fields fires no list event, so this manual call is what shows the final text and
        // status; the stub Change is never read by the listener from init.
        changeListener.onChanged(new ListChangeListener.Change<Message>(messages) {
            @Override
            public boolean next() {
                return false;
            }

            @Override
            public void reset() {

            }

            @Override
            public int getFrom() {
                return messages.indexOf(changedMsg);
            }

            @Override
            public int getTo() {
                return messages.indexOf(changedMsg);
            }

            @Override
            public List<Message> getRemoved() {
                return null;
            }

            @Override
            protected int[] getPermutation() {
                return new int[0];
            }
        });
    }

    private Message messageById(String messageId) {
        // Returns the first match; a null messageId matches nothing.
        for (Message m : this.messages) {
            if (m.getId().equals(messageId)) {
                return m;
            }
        }
        return null;
    }

    @Override
    public void clearMessages() {
        // ONGOING processes are kept so their ids stay valid; each removal redraws the renderers.
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!Status.ONGOING.equals(m.getStatus())) {
                messages.remove(i);
            }
        }
    }

    private List<StatusRenderer> getRenderers() {
        return renderers;
    }

    @Override
    public void addRenderer(StatusRenderer renderer) {
        // Duplicates are not checked, so a renderer added twice renders twice per change.
        if (renderer != null) {
            renderers.add(renderer);
        }
    }
}
