/*
 * Drives an external proxy on macOS through a lazily looked-up ClientImplementor bean, sending
 * named commands with string parameters and reading back JSON replies. On startup, init runs on a
 * background thread. It initializes the implementor, starts a periodic EventDetector once, and
 * marks the client initialized only when the implementor reports ready. The EventDetector reads
 * events and error lines from the implementor. JVM-related errors open a retry/exit dialog, and an
 * "Address already in use" line before initialization fires a status event and then exit. Most
 * public methods go through executeCommand, check the reply with hasError and unpack its
 * "responseObject" string as JSON, while participant and chat lookups return a cached copy and
 * refresh it in the background.
 */
package com.ralrino.conversation.mac;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.condition.MacCondition;
import com.ralrino.conversation.exceptions.SkypeConnectionException;
import com.ralrino.entities.Message;
import com.ralrino.service.SettingService;
import com.ralrino.service.StatusService.StatusChangeEvent;
import com.ralrino.service.StatusService.StatusChangeListener;
import com.ralrino.ui.ButtonFactory;
import com.ralrino.ui.DialogController;
import com.ralrino.ui.StageFactory;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;

import javax.annotation.PostConstruct;
import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service
@Scope
@Conditional(MacCondition.class)
public class MacClient {

    private static final Logger LOGGER = Logger.getLogger(MacClient.class);

    private StatusChangeListener statusListener;
    /**
     * Kept by setConnectBlock across failed attempts, so a later failure called with a null
     * listener still notifies the last one given; a successful connect clears it.
     */
    StatusChangeListener runningStatusListener;

    /**
     * Resolved by bean name on first use in getClientImplementor, so the configured bean name
     * selects which implementation is driven.
     */
    private ClientImplementor clientImplementor;

    @Autowired
    private ApplicationContext appContext;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private CallnoteApplicationContext context;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private SettingService settingService;

    @Autowired
    private OutputResolver outputResolver;

    @Value("${mac.jvm.url}")
    private String jvmUrl;

    @Value("${mac.skype.proxy.bean.name}")
    private String clientImplementorBeanName;

    /**
     * Handle of the periodic EventDetector task; exit cancels it and clears eventDetectorStarted
     * so the next init schedules a fresh one.
     */
    private ScheduledFuture<?> scheduledFuture;

    private boolean eventDetectorStarted = false;
    /**
     * These flags are static, so they are shared by every instance and read by the nested
     * EventDetector; init and exit are the only places that reset them together.
     */
    private static boolean initialized = false;
    private static boolean initializing = false;
    /**
     * Ensures the error dialog is queued on the JavaFX thread at most once per init cycle.
     */
    private static boolean dialogScheduled = false;
    /**
     * Periodic task that waits until the error dialog can be shown; it stays non-null after
     * cancelling itself, which stops further error lines from scheduling another one until init or
     * exit nulls it.
     */
    private static Future<?> showErrorFuture;

    /**
     * Filled by the background refresh in getParticipants and getChatMessages and emptied by
     * reset; every access synchronizes on the list object itself.
     */
    List<String> cachedParticipants = new ArrayList<String>();
    List<Message> cachedChatMessages = new ArrayList<Message>();

    @PostConstruct
    public void setup() {

        // The shutdown hook calls exit, so the implementor is told to exit and the detector is
        // cancelled when the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(this::exit));

        // init runs on a one-off thread, so bean construction does not wait on the proxy; a
        // failure is only logged and leaves initialized false. shutdown lets the thread end once
        // the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            try {
                init();
            } catch (MacClientException e) {
                LOGGER.error(e.getMessage());
            }
        });
        executor.shutdown();
    }

    /**
     * Synchronized and guarded by the static flags, so a call made while another init is in
     * progress, or after a successful one, returns without doing anything. The finally block
     * records the readiness result and clears initializing on both success and exception, so a
     * failed attempt can be retried.
     */
    public synchronized void init() throws MacClientException {
        LOGGER.info("Going to init MacClient");
        boolean ready = false;

        if (initializing) {
            return;
        }

        if (initialized) {
            return;
        }

        initializing = true;
        dialogScheduled = false;
        // Drops any pending dialog poll from an earlier failure, so a retry can raise the dialog
        // again.
        if (showErrorFuture != null && !showErrorFuture.isDone()) {
            showErrorFuture.cancel(true);
        }
        showErrorFuture = null;

        outputResolver.clear();
        try {

            getClientImplementor().init();
            // The detector is started before the readiness check and is not cancelled on failure,
            // so error output from a failed start is still read and can trigger the wrong-JVM
            // dialog.
            if (shouldStartEventDetector()) {
                startEventDetector();
            }

            ready = getClientImplementor().isReady();

            // The implementor is destroyed before throwing, and the finally block then stores
            // ready=false.
            if (!ready) {
                getClientImplementor().destroy();
                throw new MacClientException("Skype proxy not ready.");
            }
        } finally {
            LOGGER.info("Init MacClient result is : " + ready);
            initialized = ready;
            initializing = false;
        }
    }

    /**
     * Not synchronized. initializing is set for the duration of teardown so a concurrent init
     * returns early, and both flags are cleared at the end so init can run again.
     */
    public void exit() {
        LOGGER.debug("Going to exit from Mac Client.");
        initializing = true;

        getClientImplementor().exit();

        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            eventDetectorStarted = false;
        }

        outputResolver.clear();
        dialogScheduled = false;
        if (showErrorFuture != null && !showErrorFuture.isDone()) {
            showErrorFuture.cancel(true);
        }
        showErrorFuture = null;

        initialized = false;
        initializing = false;

    }

    /**
     * Returns null instead of throwing while not initialized, so every caller must treat null as
     * "no reply"; callers passing waitResult=false mostly ignore the return value.
     */
    public synchronized JSONObject executeCommand(String method, List<String> params, boolean waitResult)
            throws MacClientException {

        if (!initialized) {
            return null;
        }

        return getClientImplementor().executeCommand(method, params, waitResult);
    }

    private int nextActionId() {
        return getClientImplementor().nextActionId();
    }

    public void addDetectorCallListener() {
        try {
            executeCommand("detector.addCallListenerListener", null, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void addChatMessageListener() {
        try {
            executeCommand("detector.addChatMessageListener", null, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private boolean shouldStartEventDetector() {
        return !eventDetectorStarted;
    }

    private void startEventDetector() {
        eventDetectorStarted = true;
        // Runs immediately, then every EVENT_DETECTOR_PERIOD milliseconds on the shared scheduled
        // executor.
        scheduledFuture = taskExecutor.scheduleAtFixedRate(new EventDetector(), 0, RuntimeClientImpl.EVENT_DETECTOR_PERIOD, TimeUnit.MILLISECONDS);
    }

    /**
     * The listener receives at most one event from a system error line seen before initialization;
     * processError drops it right after notifying.
     */
    public void setStatusListener(StatusChangeListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Inner class so the scheduled task can read and reset the outer client's flags, listener and
     * executor.
     */
    public class EventDetector implements Runnable {

        /**
         * Substrings matched against each error line; any hit leads to the wrong-JVM dialog rather
         * than a status event.
         */
        private final List<String> JVM_ERROR_MESSAGES = Arrays.asList("Unable to find any JVMs",
                "Failed to re-execute into", "Skype Java Api doesn't support running under 64bit architectures under Mac OSX",
                "This Java instance does not support a 32-bit JVM", "No Java runtime");

        private final List<String> SYSTEM_ERROR_MESSAGES = Arrays.asList("Address already in use");

        private DialogController dialogController;

        /**
         * Each line is logged and then checked against the JVM patterns first; only lines matching
         * none of them are checked for system errors. For example, the line "bind: Address already
         * in use" seen while not initialized, with a listener set, sends an event whose message is
         * "Address already in use", clears the listener and calls exit.
         */
        public synchronized void processError(List<String> lines) {

            if (lines == null || lines.isEmpty()) {
                return;
            }

            lines.forEach(
                    (line) -> {
                        LOGGER.info("Util error stream: " + line);

                        if (JVM_ERROR_MESSAGES.stream().anyMatch(
                                (pattern) -> (StringUtils.contains(line, pattern)))) {
                            if (showErrorFuture == null) {
                                // Polls every 1000 ms until no error dialog is showing and the
                                // application context is initialized. It then sets
                                // dialogScheduled, cancels itself and queues showErrorDialog on
                                // the JavaFX thread.
                                showErrorFuture = taskExecutor.scheduleAtFixedRate(() -> {
                                    if (!isShowingErrorDialog() && context.isInitialized()) {
                                        if (!dialogScheduled) {
                                            dialogScheduled = true;
                                            if (showErrorFuture != null) {
                                                showErrorFuture.cancel(true);
                                            }
                                            Platform.runLater(this::showErrorDialog);
                                        }

                                    } else {
                                        return;
                                    }
                                    // It may be possible while the context isn't yet initialized. Then current function execution will be skipped
                                }, 0, 1000, TimeUnit.MILLISECONDS);

                            }
                        } else {
                            for (String message : SYSTEM_ERROR_MESSAGES) {
                                if (StringUtils.contains(line, message)) {
                                    LOGGER.error("Got system error message:" + line);
                                    if (!initialized && statusListener != null) {
                                        StatusChangeEvent event = new StatusChangeEvent();
                                        event.message = message;
                                        statusListener.onStatusChanged(event);
                                        // Clearing the listener stops later matching lines from
                                        // sending another event; exit then resets the client
                                        // state.
                                        statusListener = null;
                                        exit();
                                    }
                                }
                            }
                        }

                    });

        }

        public synchronized boolean isShowingErrorDialog() {
            return (dialogController != null && dialogController.getStage().isShowing());
        }

        /**
         * Runs on the JavaFX thread via runLater. It returns early if a dialog is already visible,
         * and otherwise builds a localized dialog whose close handler and Exit button end the
         * application.
         */
        public synchronized void showErrorDialog() {

            if (isShowingErrorDialog()) {
                return;
            }

            String message = messageSource.getMessage("error.wrong.jvm.arch");

            dialogController = stageFactory.getDialog(context.getStage(), message,
                    (event) -> context.exit(),
                    new Button[]{
                            buttonFactory.getButton(messageSource.getMessage("button.retry"), true, event -> {
                                if (dialogController != null) {
                                    dialogController.close();
                                }

                                try {
                                    // init is called directly on the JavaFX thread; because it
                                    // resets dialogScheduled and showErrorFuture, a new failure
                                    // can raise the dialog again.
                                    init();
                                } catch (MacClientException e) {
                                    LOGGER.error(e.getMessage(), e);
                                }
                            }),
                            buttonFactory.getButton(messageSource.getMessage("button.exit"), false, event -> context.exit())});

            dialogController.setLink(jvmUrl, null);
            context.getStageController().showDialog(dialogController);

        }

        /**
         * readEvents fills errorStrings as a side output, so errors are processed even when no
         * events arrive. Catching the checked exceptions keeps the scheduled task from being
         * suppressed after one failed read.
         */
        @Override
        public void run() {
            try {
                // events
                List<String> errorStrings = new ArrayList<>();
                Map<String, JSONObject> events = getClientImplementor().readEvents(errorStrings);
                processError(errorStrings);

                if (!events.isEmpty()) {

                    for (String s : events.keySet()) {
                    }
                }
            } catch (ParseException | MacClientException e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * The reply's parsed responseObject carries "message" as text; Boolean.valueOf yields true
     * only for "true" in any letter case. A null reply, an error reply or an exception all give
     * false.
     */
    public boolean isSkypeRunning() {
        boolean result = false;
        try {

            JSONObject jo = executeCommand("connector.isRunning", null, true);

            if (jo != null && !hasError(jo)) {
                JSONObject responseObj = getResponseObject(jo);
                if (responseObj != null) {
                    String boolStr = (String) responseObj.get("message");
                    result = Boolean.valueOf(boolStr);
                }
            }

        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return result;

    }

    /**
     * Fires only when the status text is non-empty and a listener exists; the same text goes into
     * both message and additional.
     */
    private void fireIsRunningStatusEvent(String statusStr, StatusChangeListener statusListener) {
        if (!StringUtils.isEmpty(statusStr) && statusListener != null) {

            StatusChangeEvent event = new StatusChangeEvent();
            event.additional = statusStr;
            event.message = statusStr;
            statusListener.onStatusChanged(event);
        }
    }

    /**
     * Sends a GET request together with the header the reply is expected to start with, then
     * strips that header from the message. For example, with header "NAME ", a message of "NAME
     * 1.2" yields "1.2". Any failure returns null.
     */
    public String getSkypeVersion() {
        String version = null;

        String name = "SKYPEVERSION";
        String command = "GET " + name + " ";
        String responseHeader = name + " ";
        List<String> params = new ArrayList<String>();
        params.add(command);
        params.add(responseHeader);

        try {
            JSONObject jo = executeCommand("connector.executeResponseWithHeader", params, true);
            if (jo != null && !hasError(jo)) {
                JSONObject responseObj = getResponseObject(jo);
                if (responseObj != null) {
                    String str = (String) responseObj.get("message");
                    version = str.substring(responseHeader.length());
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return version;

    }

    public void connect() {
        try {
            executeCommand("connector.connect", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void processAllCalls() {
        try {
            JSONObject jo = executeCommand("detector.processAllCalls", null, false);
            // Even though the call does not wait for a result, an error reply that does come back
            // is logged.
            if (jo != null && hasError(jo)) {
                LOGGER.error(jo.get("responseObject"));
            }
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void detectorRecorderInitialized() {
        try {
            executeCommand("detector.RecorderInitialized", null, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * getInt maps a null or error reply to 0, so this is false while the client is not
     * initialized.
     */
    public boolean hasActiveCalls() {
        try {
            return getInt(executeCommand("skype.allActiveCallsLength", null, true)) > 0;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean hasInProgressCalls() {
        try {
            return getInt(executeCommand("skype.inProgressCallsLength", null, true)) > 0;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }

    }

    public boolean hasProcessedCalls() {
        try {
            return getInt(executeCommand("skype.processedCallsLength", null, true)) > 0;
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns 0 for a null reply, an error reply or a missing responseObject; otherwise it parses
     * the "message" text as an integer.
     */
    private int getInt(JSONObject object) {
        try {
            if (object == null || hasError(object))
            {
                return 0;
            } else {
                JSONObject responseObj = getResponseObject(object);
                if (responseObj == null) {
                    return 0;
                } else {
                    String str = (String) responseObj.get("message");
                    return Integer.valueOf(str);

                }
            }
        } catch (ParseException e) {
            LOGGER.error(e.getMessage(), e);
            return 0;
        }
    }

    /**
     * A reply counts as failed when its type is "ERROR" or its responseObject text contains the
     * quoted token "NO_RESPONSE"; a null reply is not treated as an error here, which is why
     * callers also check for null.
     */
    private boolean hasError(JSONObject jo) {
        boolean result = false;

        if (jo != null) {
            if ("ERROR".equals(jo.get("type"))) {
                result = true;
            } else if (jo.containsKey("responseObject")) {

                if (((String) jo.get("responseObject")).contains("\"NO_RESPONSE\"")) {
                    result = true;
                }

            }
        }
        return result;
    }

    /**
     * Returns null when responseObject is absent or empty. Any exception other than ParseException
     * is rethrown as ParseException at position 0; for example, a responseObject of "[1]" parses
     * to an array, the cast fails, and the caller sees a ParseException.
     */
    private JSONObject getResponseObject(JSONObject jo) throws ParseException {
        JSONObject result = null;
        String responseObjStr = (String) jo.get("responseObject");

        if (!StringUtils.isEmpty(responseObjStr)) {
            try {
                JSONParser jp = new JSONParser();
                result = (JSONObject) jp.parse(responseObjStr);
            } catch (ParseException e) {
                LOGGER.error(e.getMessage(), e);
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error : " + responseObjStr + "; with message:" + e.getMessage());
                throw new ParseException(0, responseObjStr);
            }
        }

        return result;
    }

    /**
     * A bare JSON string becomes a one-element array, so "\"abc\"" yields ["abc"]; an array is
     * returned as parsed; any other JSON value is rejected with ParseException.
     */
    private JSONArray getResponseArray(JSONObject jo) throws ParseException {
        JSONArray result = null;

        String responseObjStr = (String) jo.get("responseObject");

        if (!StringUtils.isEmpty(responseObjStr)) {
            try {
                JSONParser jp = new JSONParser();
                Object o = jp.parse(responseObjStr);
                if (o instanceof String) {
                    result = new JSONArray();
                    result.add(o);
                } else if (o instanceof JSONArray) {
                    result = (JSONArray) jp.parse(responseObjStr);
                } else {
                    throw new ParseException(0, responseObjStr);
                }
            } catch (ParseException e) {
                LOGGER.error("Error parse: " + responseObjStr + "; With message:" + e.getMessage());
                throw e;
            } catch (Exception e) {
                LOGGER.error("Error : " + responseObjStr + "; with message:" + e.getMessage());
                throw new ParseException(0, responseObjStr);
            }

        }
        return result;
    }

    /**
     * Returns an empty string rather than null on failure; the name arrives hex-encoded and is
     * decoded as UTF-8.
     */
    public String getProfileFullName() {
        String result = "";
        try {
            JSONObject jo = executeCommand("skype.getProfileFullName", null, true);
            if (jo != null && !hasError(jo)) {
                JSONObject responseObj = getResponseObject(jo);
                if (responseObj != null) {
                    result = decodeHexString((String) responseObj.get("message"));
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Boolean and numeric settings are sent as their text form, for example "true" or "30".
     */
    public void setDebug(boolean isDebug) {
        List<String> params = new ArrayList<String>();
        params.add("" + isDebug);
        try {
            executeCommand("connector.setDebug", params, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void setDaemon(boolean isDaemon) {
        List<String> params = new ArrayList<String>();
        params.add("" + isDaemon);
        try {
            executeCommand("skype.setDaemon", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void sendProtocol() {
        try {
            executeCommand("connector.sendProtocol", null, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void setApplicationName(String appName) {
        List<String> params = new ArrayList<>();
        params.add(appName);
        try {
            executeCommand("connector.setApplicationName", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * If the reply is missing, failed, or has a "message" that is not "true", this fires a status
     * event with access_status and throws SkypeConnectionException carrying that status or "". A
     * command exception ends the same way, because result stays false. A non-null statusListener
     * replaces the remembered one before the event is fired.
     */
    public void setConnectBlock(String appName, StatusChangeListener statusListener) throws SkypeConnectionException {
        boolean result = false;
        String statusStr = null;
        List<String> params = new ArrayList<>();
        params.add(appName);
        try {
            JSONObject jo = executeCommand("detector.connectBlock", params, true);
            if (jo != null && !hasError(jo)) {
                JSONObject responseObj = getResponseObject(jo);
                if (responseObj != null) {
                    statusStr = (String) responseObj.get("access_status");
                    String boolStr = (String) responseObj.get("message");
                    result = Boolean.valueOf(boolStr);
                }
            }

            if (!result) {
                if (statusListener != null) {
                    runningStatusListener = statusListener;
                }
                fireIsRunningStatusEvent(statusStr, runningStatusListener);
            } else {
                runningStatusListener = null;
            }

        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }

        if (!result) {
            throw new SkypeConnectionException("Connection exception", statusStr == null ? "" : statusStr);
        }
    }

    public void setConnectTimeout(int timeOut) {
        List<String> params = new ArrayList<>();
        params.add("" + timeOut);
        try {
            executeCommand("connector.setConnectTimeout", params, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void setCommandTimeout(int timeOut) {
        List<String> params = new ArrayList<>();
        params.add("" + timeOut);
        try {
            executeCommand("connector.setCommandTimeout", params, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void setServiceSettings(boolean isMessageSend, boolean isRecordChat, String notifyCallRecording) {
        List<String> params = new ArrayList<>();
        params.add("" + isMessageSend);
        params.add("" + isRecordChat);
        params.add(notifyCallRecording);
        // The log path is wrapped in double quotes before it is sent, and it points to a fixed
        // file name in the parent directory of the root log.
        params.add("\"" + getLogFilePath() + "\"");

        try {
            executeCommand("service.setServiceSettings", params, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    private String getLogFilePath() {
        return settingService.getRootLog().getParent() + "/" + "callnote_proxy.log";
    }

    public void setInprogress(boolean inprogress) {
        List<String> params = new ArrayList<>();
        params.add("" + inprogress);
        try {
            executeCommand("callTracker.setInprogress", params, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void finish() {
        try {
            executeCommand("callTracker.finish", null, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Empties both caches after the tracker reset, so the next getters return empty lists; a
     * background refresh already in flight can still refill them.
     */
    public void reset() {
        try {
            executeCommand("callTracker.reset", null, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }

        synchronized (cachedParticipants) {
            if (cachedParticipants != null) {
                cachedParticipants.clear();
            }
        }

        synchronized (cachedChatMessages) {
            if (cachedChatMessages != null) {
                cachedChatMessages.clear();
            }
        }
    }

    public void onStop() {

        try {
            executeCommand("detector.RecorderOnStop", null, false);

        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    public void addParticipants(List<String> participants) {

        List<String> params = new ArrayList<>();
        for (String participant : participants) {
            params.add(participant);
        }
        try {
            executeCommand("callTracker.addParticipants", params, false);
        } catch (MacClientException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Returns a snapshot of the cache, which reflects the previous call, so the first call after
     * reset returns an empty list. A one-off thread then fetches the participants, hex-decodes
     * each one and replaces the cache; on failure, the cache holds whatever was decoded before the
     * error, which may be nothing.
     */
    public List<String> getParticipants() {

        List<String> participants = new ArrayList<>();
        synchronized (cachedParticipants) {
            if (cachedParticipants != null) {
                participants = new ArrayList<String>(cachedParticipants);
            }
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {

            @Override
            public void run() {
                List<String> result = new ArrayList<String>();
                try {
                    JSONObject jo = executeCommand("callTracker.getParticipants", null, true);
                    if (jo != null && !hasError(jo)) {
                        JSONArray responseObj = getResponseArray(jo);
                        if (responseObj != null) {
                            for (int i = 0; i < responseObj.size(); i++) {
                                String participant = (String) responseObj.get(i);
                                result.add(decodeHexString(participant));
                            }
                        }
                    }
                } catch (MacClientException | ParseException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                synchronized (cachedParticipants) {
                    cachedParticipants.clear();
                    cachedParticipants.addAll(result);
                }
            }
        });
        executor.shutdown();

        return participants;
    }

    /**
     * Same cached-snapshot pattern as getParticipants. Each reply element carries hex-encoded
     * content and sender and a time in "dd/MM/yyyy HH:mm:ss" form, and the formatter is created
     * inside the task so it is never shared between threads.
     */
    public List<Message> getChatMessages() {
        List<Message> messages = new ArrayList<>();
        synchronized (cachedChatMessages) {
            if (cachedChatMessages != null) {
                messages = new ArrayList<Message>(cachedChatMessages);
            }
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            List<Message> result = new ArrayList<Message>();
            try {
                JSONObject jo = executeCommand("callTracker.getChatMessages", null, true);
                if (jo != null && !hasError(jo)) {
                    JSONArray responseObj = getResponseArray(jo);
                    if (responseObj != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        for (int i = 0; i < responseObj.size(); i++) {
                            JSONObject messageJO = (JSONObject) responseObj.get(i);
                            Message m = new Message();
                            String hexString = (String) messageJO.get("content");
                            String content = decodeHexString(hexString);
                            m.setContent(content);
                            LOGGER.info("Chat content:" + content);
                            hexString = (String) messageJO.get("sender");
                            m.setSender(decodeHexString(hexString));
                            String timeStr = (String) messageJO.get("time");
                            Date time = sdf.parse(timeStr);
                            m.setTime(time);
                            result.add(m);
                        }
                    }
                }
            } catch (MacClientException | java.text.ParseException | ParseException e) {
                LOGGER.error(e.getMessage(), e);
            }

            synchronized (cachedChatMessages) {
                cachedChatMessages.clear();
                cachedChatMessages.addAll(result);
            }
        });
        executor.shutdown();

        return messages;
    }

    public boolean hasConversationBlock() {
        boolean result = false;
        try {
            JSONObject jo = executeCommand("detector.hasConversationBlock", null, true);
            if (jo != null && !hasError(jo)) {
                JSONObject responseObj = getResponseObject(jo);
                if (responseObj != null) {
                    result = Boolean.valueOf((String) responseObj.get("message"));
                }
            }
        } catch (MacClientException | ParseException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return result;

    }

    public static byte[] toByteArray(String hexString) {
        return DatatypeConverter.parseHexBinary(hexString);
    }

    /**
     * Null or empty input is returned unchanged; otherwise the hex text is turned into bytes and
     * read as UTF-8, so "4869" becomes "Hi".
     */
    public static String decodeHexString(String hexString) {
        if (!StringUtils.isEmpty(hexString)) {
            byte[] bytes = toByteArray(hexString);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return hexString;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Resolves the implementor from the Spring bean factory on first use and reuses it afterwards;
     * the check is not synchronized.
     */
    private ClientImplementor getClientImplementor() {
        if (clientImplementor == null) {
            BeanFactory beanFactory = appContext.getAutowireCapableBeanFactory();
            clientImplementor = beanFactory.getBean(clientImplementorBeanName, ClientImplementor.class);
        }

        return clientImplementor;
    }
}
