/*
 * Builds one CallDetector for each conversation type but ALL when the bean is initialised, and
 * relays their property changes to listeners registered under string keys. check() runs the window
 * finder and then every detector in list order, and the detectors' property changes fire the
 * listeners. Start and stop listeners hear every change of a detector's call state, process
 * listeners only a change to running. conversationProperty is true while any detector is in a
 * call.
 */
package com.ralrino.conversation;

import com.ralrino.conversation.listener.CallStartListener;
import com.ralrino.conversation.listener.CallStopListener;
import com.ralrino.conversation.listener.ProcessListener;
import com.ralrino.record.AudioCapture;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Holds a call detector for each conversation type and tells its listeners when a call starts or stops, and when a
 * call app starts running.
 */
@Component
public class CallDetectorResolver implements InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(CallDetectorResolver.class);

    @Autowired
    private SettingService settingService;

    @Autowired
    private WindowFinder windowFinder;

    @Autowired
    private AudioCapture audioCapture;

    /**
     * Filled only in afterPropertiesSet, in ConversationType declaration order, and not changed
     * afterwards.
     */
    private final List<CallDetector> detectors = new ArrayList<>();

    /**
     * A listener added under a key already in use replaces the earlier one. The concurrent maps
     * let listeners be added while fire is iterating over them.
     */
    private final Map<String, CallStartListener> startListeners = new ConcurrentHashMap<>();
    private final Map<String, CallStopListener> stopListeners = new ConcurrentHashMap<>();
    private final Map<String, ProcessListener> processListeners = new ConcurrentHashMap<>();

    private final BooleanProperty conversationProperty = new SimpleBooleanProperty(false);

    @Override
    public void afterPropertiesSet() throws Exception {
        for (ConversationType type : ConversationType.values()) {
            if (type != ConversationType.ALL) {
                CallDetector detector = new CallDetector(type, settingService, windowFinder, audioCapture);
                // The shared property is recomputed from all detectors rather than set from this
                // change, so it stays true while another app is still in a call: with Skype and
                // Zoom both in calls, Zoom stopping leaves it true.
                detector.conversationProperty().addListener((observable, oldValue, started) -> {
                    conversationProperty.setValue(hasConversation());
                    LOGGER.info(type + " call " + (started ? "started" : "stopped"));
                    if (started) {
                        fire(startListeners, listener -> listener.onStart(type));
                    } else {
                        fire(stopListeners, listener -> listener.onStop(type));
                    }
                });
                // Only a change to running fires; a change to not running is ignored.
                detector.conversationProcessProperty().addListener((observable, oldValue, running) -> {
                    if (running) {
                        fire(processListeners, listener -> listener.onProcessDetected(type));
                    }
                });
                detectors.add(detector);
            }
        }
    }

    /**
     * Each listener is called in its own try, so one that throws is logged and the others are
     * still called; the order follows the map's iteration, not the order of registration.
     */
    private <T> void fire(Map<String, T> listeners, Consumer<T> event) {
        for (T listener : listeners.values()) {
            try {
                event.accept(listener);
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Looks for the call windows and the calls at once
     */
    public void check() {
        // The window search comes first because a detector whose settings name call windows asks
        // the window finder for the call windows of its type.
        windowFinder.run();
        detectors.forEach(CallDetector::run);
    }

    public List<CallDetector> getDetectors() {
        return Collections.unmodifiableList(detectors);
    }

    public List<CallDetector> getDetectors(Predicate<CallDetector> predicate) {
        return detectors.stream().filter(predicate).collect(Collectors.toList());
    }

    public CallDetector getDetector(ConversationType type) {
        // Returns null for ALL, for which no detector is made.
        return detectors.stream().filter(detector -> detector.getType() == type).findFirst().orElse(null);
    }

    public boolean hasConversation() {
        return detectors.stream().anyMatch(CallDetector::hasConversation);
    }

    /**
     * @param type the conversation type, or null for any
     */
    public boolean hasConversation(ConversationType type) {
        if (type == null) {
            return hasConversation();
        }
        CallDetector detector = getDetector(type);
        return detector != null && detector.hasConversation();
    }

    /**
     * @return the type of the first call in progress, or null
     */
    public ConversationType getFirstConversationType() {
        // "First" follows the declaration order of ConversationType, the order the detectors were
        // added in.
        return detectors.stream().filter(CallDetector::hasConversation).map(CallDetector::getType).findFirst().orElse(null);
    }

    public BooleanProperty conversationProperty() {
        return conversationProperty;
    }

    public void addStartListener(String key, CallStartListener listener) {
        startListeners.put(key, listener);
    }

    public void addStopListener(String key, CallStopListener listener) {
        stopListeners.put(key, listener);
    }

    public void addProcessListener(String key, ProcessListener listener) {
        processListeners.put(key, listener);
    }
}
