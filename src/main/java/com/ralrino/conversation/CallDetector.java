package com.ralrino.conversation;

import com.ralrino.record.AudioCapture;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;
import com.ralrino.tools.NetUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.apache.log4j.Logger;

/**
 * Detects the calls of one call app. The settings of its conversation type name the processes of the app, and the
 * titles and classes of its call windows: the app is running while one of its processes is, and it is in a call
 * while such a process has a UDP connection and, when the settings name call windows, such a window is open.
 * Run on a schedule.
 */
public class CallDetector implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(CallDetector.class);

    private final ConversationType type;
    private final SettingService settingService;
    private final WindowFinder windowFinder;
    private final AudioCapture audioCapture;

    private final StringProperty detectorNameProperty;
    private final BooleanProperty connectedProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty conversationProcessProperty = new SimpleBooleanProperty(false);
    private final BooleanProperty conversationProperty = new SimpleBooleanProperty(false);

    public CallDetector(ConversationType type, SettingService settingService, WindowFinder windowFinder,
            AudioCapture audioCapture) {
        this.type = type;
        this.settingService = settingService;
        this.windowFinder = windowFinder;
        this.audioCapture = audioCapture;
        this.detectorNameProperty = new SimpleStringProperty(type.toString());
    }

    @Override
    public synchronized void run() {
        try {
            List<String> processes = settingService.getConversationProcesses(type);
            boolean isEnabled = settingService.getRecord(type);
            boolean isRunning = false;
            boolean hasConversation = false;
            for (String process : processes) {
                if (NetUtil.hasPid(process)) {
                    isRunning = true;
                    hasConversation = hasConversation || isEnabled && NetUtil.hasUdpConnection(process);
                }
            }
            if (hasConversation && !(settingService.getRecordWindowNames(type).isEmpty()
                    && settingService.getRecordWindowClasses(type).isEmpty())) {
                hasConversation = !windowFinder.getConversation(type).isEmpty();
            }
            connectedProperty.setValue(!processes.isEmpty());
            conversationProcessProperty.setValue(isRunning);
            conversationProperty.setValue(hasConversation);
        } catch (Throwable e) {
            LOGGER.error("Can't detect " + type + " calls", e);
        }
    }

    public ConversationType getType() {
        return type;
    }

    /**
     * @return the id of the detector, a style class
     */
    public String getDetectorId() {
        return settingService.getId(type);
    }

    public String getDetectorName() {
        return detectorNameProperty.getValue();
    }

    public StringProperty detectorNameProperty() {
        return detectorNameProperty;
    }

    /**
     * @return true while the settings name processes of the app to watch
     */
    public BooleanProperty connectedProperty() {
        return connectedProperty;
    }

    /**
     * @return true while recording of the app is not disabled
     */
    public BooleanBinding enabledProperty() {
        return settingService.recordProperty(type);
    }

    /**
     * @return true while the app is running
     */
    public BooleanProperty conversationProcessProperty() {
        return conversationProcessProperty;
    }

    /**
     * @return true while the app is in a call
     */
    public BooleanProperty conversationProperty() {
        return conversationProperty;
    }

    public boolean hasConversation() {
        return conversationProperty.getValue();
    }

    /**
     * @return the application bundle of the app
     */
    public File getApplication() {
        return new File("/Applications", getDetectorName() + ".app");
    }

    public void open() {
        try {
            Desktop.getDesktop().open(getApplication());
        } catch (IOException | UnsupportedOperationException e) {
            LOGGER.error("Can't open " + getApplication(), e);
        }
    }

    /**
     * @return the device the sound of the call is recorded from
     */
    public String getOutputDeviceName() {
        return audioCapture.getOutputDeviceName();
    }
}
