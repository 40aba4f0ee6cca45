/*
 * Runs the main window: it ties the FXML controls to recorder, license, version, theme and
 * call-detection state through property bindings and listeners, switches among four tab panels,
 * and shows dialogs, a call popup and a timed status footer. initialize sets up the bindings,
 * listeners and a delayed check for a moved database once the view is loaded. afterPropertiesSet,
 * called by Spring, registers call start and stop listeners that open or close the popup. The
 * recorder callbacks onInitialized and onStop attach and detach one shared length listener that
 * drives the timer label. Status messages from StatusService replace the footer grid with a
 * message row until a timer puts the grid back, and callbacks that may arrive off the JavaFX
 * thread post their node changes through Platform.runLater.
 */
package com.ralrino.ui;

import com.ralrino.CallnoteApplicationContext;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.dao.Call;
import com.ralrino.dao.CallDao;
import com.ralrino.media.editor.ResolutionListener;
import com.ralrino.record.Recorder;
import com.ralrino.record.StreamProcessor;
import com.ralrino.record.listener.RecordListener;
import com.ralrino.service.LicenseValidationException;
import com.ralrino.service.StatusService;
import com.ralrino.service.VersionService;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.converters.DurationConverter;
import com.ralrino.ui.listener.QuitListener;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MainController extends RecorderController
        implements Initializable, InitializingBean, RecordListener, StatusRenderer, ResolutionListener, QuitListener {

    public static final String CONFIRM_AUDIO_NOTE = "mac-audio-note-confirm";

    private static final Logger LOGGER = Logger.getLogger(MainController.class);
    /**
     * Static and three-state: null means never set, which processStreamErrors() treats as true;
     * the value is shared by every instance.
     */
    private static Boolean processStreamErrors;

    @FXML
    private Button editVideoButton;

    @FXML
    private VBox leftBox;

    @FXML
    private Pane rootPane;

    @FXML
    private Button logoImageView;

    @FXML
    private Pane mainPanel;

    @FXML
    private Button recordingTabButton;

    @FXML
    private Button libraryTabButton;

    @FXML
    private Button accountTabButton;

    @FXML
    private Button optionsTabButton;

    @FXML
    private VBox recordPanel;

    @FXML
    private VBox libraryPanel;

    @FXML
    private VBox accountPanel;

    @FXML
    private VBox optionsPanel;

    @FXML
    private Label versionLabel;

    @FXML
    private HBox readyStatusBar;

    @FXML
    private Label inactiveRecordStatus;

    @FXML
    private Label activeRecordStatus;

    @FXML
    private Label timerLabel;

    @FXML
    private HBox recordingStatusBar;

    @FXML
    private Label recordingStatusLabel;

    @FXML
    private HBox mainFooterBox;

    @FXML
    private Pane licensePane;

    @FXML
    private Pane versionPane;

    @FXML
    private Pane kandaPane;

    @FXML
    private GridPane mainFooterGridPane;

    @FXML
    private HBox statusFooterBox;

    @FXML
    private Button upgradeButton;

    @FXML
    private HBox recordControlsBar;

    @FXML
    private Label remainingLabel;

    @FXML
    private ToolBar alertBar;

    @FXML
    private HBox headerBar;

    @FXML
    private HBox tabBar;

    @FXML
    private Button updateButton;

    @FXML
    private HBox editVideoButtonBox;

    /* SERVICES */

    @Autowired
    private CallDetectorResolver detectorResolver;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private Recorder recorder;

    @Autowired
    private DurationConverter durationConverter;

    @Autowired
    private StatusService statusService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private StreamProcessor streamProcessor;

    @Autowired
    private VersionService versionService;

    @Autowired
    private CallDao callDao;

    @Autowired
    private CallnoteApplicationContext applicationContext;

    @Autowired
    private ThemeResolver themeResolver;

    @Value("${app.name}")
    private String appName;

    /**
     * Created lazily by getPopup and reset to null by closePopup, so the next showPopup builds a
     * fresh window.
     */
    private PopupWindowController popup;
    /**
     * Daemon timer that clears the status footer; each render replaces it so only the newest
     * countdown runs.
     */
    private Timer timer;
    /**
     * Set once a ratio-change warning has been shown during a recording so ratioChanged warns only
     * once; onStop clears it.
     */
    private boolean hasChangedResolution;
    /**
     * A single shared instance, so onStop removes the same object that onInitialized added.
     */
    private ChangeListener<Number> lengthListener;
    /**
     * Kept so that a new stream error closes the dialog still showing from the previous one.
     */
    private DialogController streamErrorDialog;
    private DialogController audioNoteDialog;
    /**
     * Held in a field so the logout dialog's button handlers can close the dialog that owns them.
     */
    private LogoutDialogController logoutDialogController;

    /**
     * Lazily defaults the flag: if it is still null, it becomes true and stays true until
     * setProcessStreamErrors changes it, so stream errors are shown by default.
     */
    public static Boolean processStreamErrors() {
        if (processStreamErrors == null) {
            processStreamErrors = true;
        }
        return processStreamErrors;
    }

    /**
     * Passing null makes the next processStreamErrors() call reset the flag to true.
     */
    public static void setProcessStreamErrors(Boolean processStreamErrors) {
        MainController.processStreamErrors = processStreamErrors;
    }

    public VBox getOptionsPanel() {
        return optionsPanel;
    }

    public Button getRecordingTabButton() {
        return recordingTabButton;
    }

    public Button getAccountTabButton() {
        return accountTabButton;
    }

    public Button getLibraryTabButton() {
        return libraryTabButton;
    }

    public Button getOptionsTabButton() {
        return optionsTabButton;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Maps each panel to its tab button in record, library, account, options order;
        // LinkedHashMap keeps that order for setPanels and for the min-width loop below. The
        // anonymous initializer reads the @FXML fields, so they must already be injected.
        final Map<Node, Button> panels = new LinkedHashMap<Node, Button>() {
            {
                put(recordPanel, getRecordingTabButton());
                put(libraryPanel, getLibraryTabButton());
                put(accountPanel, getAccountTabButton());
                put(optionsPanel, getOptionsTabButton());
            }
        };

        // Statistics start and stop, keyed by the class name, bracket the whole setup.
        Statistics.start(getClass().getName());
        super.initialize(location, resources);

        // The root panel is mainPanel itself when it carries the root style class; otherwise it is
        // the first descendant that lookup matches on that class.
        if (mainPanel.getStyleClass().contains(STYLE_CLASSES.ROOT_PANEL)) {
            setRootPanel(mainPanel);
        } else {
            setRootPanel((Pane) mainPanel.lookup("." + STYLE_CLASSES.ROOT_PANEL));
        }

        // Panels are registered before the index and the current panel are set. The index is
        // recordPanel's position among the root's direct children, and the current panel is
        // restored from settings keyed by the root panel's id.
        setPanels(panels);
        setPanelIndex(getRootPanel().getChildren().indexOf(recordPanel));
        setCurrentPanel(settingService.getCurrentPanel(getRootPanel().getId()));

        mainPanel.prefHeightProperty().bind(rootPane.heightProperty());
        mainPanel.prefWidthProperty().bind(rootPane.widthProperty());
        // Adds the locale's language code, for example "en", as a style class so stylesheets can
        // vary by language.
        mainPanel.getStyleClass().add(localeResolver.getLocale().getLanguage());

        recorder.addListener(getClass().getName(), this);

        // Each status bar's visibility comes from recorder and conversation state: ready while not
        // recording, inactive while there is no conversation, active during a conversation that is
        // not yet recorded, recording while started. Binding managed to visible lets hidden bars
        // take no layout space.
        readyStatusBar.visibleProperty().bind(recorder.startedProperty().not());
        readyStatusBar.managedProperty().bind(readyStatusBar.visibleProperty());

        inactiveRecordStatus.visibleProperty().bind(detectorResolver.conversationProperty().not());
        inactiveRecordStatus.managedProperty().bind(inactiveRecordStatus.visibleProperty());

        activeRecordStatus.visibleProperty()
                .bind(recorder.startedProperty().not().and(detectorResolver.conversationProperty()));
        activeRecordStatus.managedProperty().bind(activeRecordStatus.visibleProperty());

        recordingStatusBar.visibleProperty().bind(recorder.startedProperty());
        recordingStatusBar.managedProperty().bind(recordingStatusBar.visibleProperty());

        recorder.setResolutionListener(this);

        mainFooterGridPane.setAlignment(Pos.BASELINE_CENTER);

        setImageLogo();

        // The upgrade button and the remaining-records label appear only while the license is not
        // pro.
        upgradeButton.visibleProperty().bind(licenseService.proProperty().not());
        upgradeButton.managedProperty().bind(upgradeButton.visibleProperty());

        remainingLabel.managedProperty().bind(licenseService.proProperty().not());
        remainingLabel.visibleProperty().bind(licenseService.proProperty().not());

        // Binding managed to visible before visible itself is bound still works, because the
        // binding follows whatever value visible later takes.
        updateButton.managedProperty().bind(updateButton.visibleProperty());
        updateButton.visibleProperty().bind(versionService.hasNewVersion());
        updateButton.textProperty().bind(versionService.updateMessageProperty());

        // The count can change on any thread, so the label text, built from "records.remaining"
        // with the new number, is set on the FX thread.
        licenseService.remainedNumberProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> remainingLabel.setText(messageSource.getMessage("records.remaining", newValue)));
        });

        // Seeds the label with the current status, then follows later changes.
        recordingStatusLabel.setText(recorder.statusMessageProperty().getValue());
        recorder.statusMessageProperty()
                .addListener((observable, oldValue, status) -> Platform.runLater(() -> {
                    recordingStatusLabel.setText(status);
                }));
        remainingLabel.setText(messageSource.getMessage("records.remaining", licenseService.getRemainedNumber()));
        // The label shows the app name and version, with " STG" appended whenever the environment
        // is not production.
        versionLabel.setText(appName + " " + versionService.getVersion()
                + (versionService.isProdEnvironment() ? "" : " STG"));
        // The record controls and the alert bar are opposites on recordingAllowed, so exactly one
        // of them shows and takes space.
        recordControlsBar.visibleProperty().bind(licenseService.recordingAllowedProperty());
        recordControlsBar.managedProperty().bind(licenseService.recordingAllowedProperty());
        alertBar.visibleProperty().bind(licenseService.recordingAllowedProperty().not());
        alertBar.managedProperty().bind(licenseService.recordingAllowedProperty().not());

        // The listener fires only on changes, so the direct call after it applies the collapsed
        // state present at startup.
        themeResolver.collapsedProperty()
                .addListener((observable, oldValue, newValue) -> setCollapsed(newValue));
        setCollapsed(themeResolver.isCollapsed());

        statusService.addRenderer(this);

        // The logo style is refreshed whenever the premium or pro flags change.
        licenseService.premiumProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(this::setImageLogo);
        });

        licenseService.proProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(this::setImageLogo);
        });

        // The stream processor keeps an error raised before this listener existed; it is shown
        // here and then cleared so it is not shown twice. This replay happens before the listener
        // is registered below.
        if (StringUtils.isNotBlank(streamProcessor.getLastErrorMessage())) {
            onStreamError(streamProcessor.getLastErrorMessage());
            streamProcessor.setLastErrorMessage(null);
        }

        streamProcessor.addErrorListener(getClass().getName(), this::onStreamError);

        // The footer starts out showing the info grid.
        drawInfoPane();

        // After five seconds, if the DAO reports a moved database, a dialog shows its canonical
        // path once and the value is cleared. If getCanonicalPath throws, the error is only logged
        // and the value stays set.
        taskExecutor.schedule(() -> {
            if (callDao.getMovedDatabase() != null) {
                Platform.runLater(() -> {
                    try {
                        String message = messageSource.getMessage("error.database",
                                callDao.getMovedDatabase().getCanonicalPath());
                        showDialog(stageFactory.getDialog(getWindow(), message,
                                buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
                        callDao.setMovedDatabase(null);
                    } catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                });
            }
        }, 5, TimeUnit.SECONDS);

        // Double.NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so these buttons never shrink below
        // their preferred width; the snap button is left out of this.
        panels.values().forEach(button -> button.setMinWidth(Double.NEGATIVE_INFINITY));
        recordControlsBar.getChildren().forEach(node -> {
            if (node instanceof Button && node != getSnapButton())
                ((Button) node).setMinWidth(Double.NEGATIVE_INFINITY);
        });

        // Snapshots are possible only while recording.
        getSnapButton().disableProperty().bind(recorder.startedProperty().not());

        // The controller is marked initialized only after all wiring is done.
        toUpperCaseChildren(rootPane);
        setInitialized(true);
        Statistics.stop(getClass().getName());
    }

    /**
     * Blank messages are ignored, and nothing happens while stream-error processing is off. On the
     * FX thread, any earlier error dialog still showing is closed before the new one opens.
     */
    private void onStreamError(String message) {
        if (StringUtils.isBlank(message) || !processStreamErrors()) {
            return;
        }
        Platform.runLater(() -> {
            if (streamErrorDialog != null && streamErrorDialog.getStage().isShowing()) {
                streamErrorDialog.close();
            }
            streamErrorDialog = stageFactory.getDialog(getWindow(), message,
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true));
            showDialog(streamErrorDialog);
        });
    }

    @Override
    public void onShow() {
        if (applicationContext.getStageController() == null
                || !(applicationContext.getStageController() instanceof StartPagePanelController)) {
        }
    }

    /**
     * Both logo classes are removed first so they never stack, then at most one is added: pro gets
     * PRO, premium without pro gets none, and anything else gets REGULAR.
     */
    private void setImageLogo() {
        rootPane.getStyleClass().remove(STYLE_CLASSES.PRO);
        rootPane.getStyleClass().remove(STYLE_CLASSES.REGULAR);
        if (licenseService.isPro()) {
            rootPane.getStyleClass().add(STYLE_CLASSES.PRO);
        } else if (!licenseService.isPremium()) {
            rootPane.getStyleClass().add(STYLE_CLASSES.REGULAR);
        }
    }

    /**
     * Each tab handler makes its own panel the current one.
     */
    public void handleRecordingTabButtonAction() {
        setCurrentPanel(recordPanel);
    }

    public void handleLibraryTabButtonAction() {
        setCurrentPanel(libraryPanel);
    }

    public void handleAccountTabButtonAction() {
        setCurrentPanel(accountPanel);
    }

    public void handleOptionsTabButtonAction() {
        setCurrentPanel(optionsPanel);
    }

    /**
     * Drops the stored offline license and opens the license window owned by the main window.
     */
    public void handleLogoutTabButtonAction() {
        licenseService.clearOfflineLicense();
        stageFactory.getLicenseWindow((Stage) getWindow(), null);
    }

    /**
     * The first handler closes the dialog and logs out; the second closes it and exits the
     * application. The lambdas read the field when clicked, after it has been assigned.
     */
    public void handleLogoutDialogTabButtonAction() {
        logoutDialogController = stageFactory.getLogoutDialogWindow(getWindow(), (event) -> {
            logoutDialogController.handleCloseButtonAction();
            handleLogoutTabButtonAction();
        }, (event) -> {
            logoutDialogController.handleCloseButtonAction();
            applicationContext.exit();
        });
        showDialog(logoutDialogController);
    }

    /**
     * getPopup creates the window if needed; this method and closePopup are synchronized on the
     * controller.
     */
    public synchronized PopupWindowController showPopup() {
        getPopup().getStage().show();
        return getPopup();
    }

    /**
     * getPopup() creates a popup if none exists, closes it, then drops the reference.
     */
    public synchronized void closePopup() {
        getPopup().close();
        setPopup(null);
    }

    public PopupWindowController getPopup() {
        if (popup == null) {
            popup = stageFactory.getPopupWindow();
        }
        return popup;
    }

    public void setPopup(PopupWindowController popup) {
        this.popup = popup;
    }

    /**
     * Runs on the executor: it adds an ongoing status entry, rechecks the license, clears the
     * temporary license type, then marks the entry successful on the FX thread. A connection or
     * validation failure marks the same entry failed with the exception's message.
     */
    public void handleLicenseAction() {
        taskExecutor.submit(() -> {
            String message = messageSource.getMessage("status.license.checking");
            String id = statusService.appendProcess(message);
            try {
                licenseService.checkEmailOnly(false, false);
                licenseService.setTemporaryLicenseType(null);
                Platform.runLater(() -> statusService
                        .showProcessOk(messageSource.getMessage("status.license.checking.success"), id));
            } catch (ConnectException | LicenseValidationException e) {
                statusService.showProcessError(e.getMessage(), id);
            }
        });
    }

    @Override
    public void onStart() {
        LOGGER.info("onStart");
    }

    /**
     * The length listener is attached only while the recorder is started and a call exists.
     */
    @Override
    public void onInitialized(Call call) {
        if (recorder.isStarted() && call != null) {
            call.lengthProperty().addListener(getLengthListener());
        }
    }

    /**
     * Detaches the length listener, resets the timer label to a zero duration and clears the
     * ratio-warning flag. It closes the popup if recording is no longer allowed.
     */
    @Override
    public void onStop(Call call) {
        LOGGER.info("onStop " + call);
        if (call != null) {
            call.lengthProperty().removeListener(getLengthListener());
        }
        Platform.runLater(() -> timerLabel.setText(durationConverter.toString(0)));
        setHasChangedResolution(false);
        if (!licenseService.isRecordingAllowed()) {
            Platform.runLater(this::closePopup);
        }
    }

    /**
     * Rebuilds the status row from scratch. Each non-null, non-blank message becomes a clipped
     * label styled by its status. From the second shown label on, a " | " label and a growing HBox
     * spacer go before it. For messages A, blank, C, the row is A, delimiter, spacer, C, because
     * index counts only shown labels.
     */
    private void renderMessagePane(List<StatusService.Message> messages) {
        List<Node> messageNodes = statusFooterBox.getChildren();

        for (Iterator<Node> iterator = messageNodes.iterator(); iterator.hasNext();) {
            iterator.next();
            iterator.remove();
        }
        int index = -1;
        for (StatusService.Message msg : messages) {
            if (msg != null && !StringUtils.isBlank(msg.getMessage())) {
                index++;
                Label lbl = new Label();
                lbl.setText(msg.getMessage());
                lbl.setTextOverrun(OverrunStyle.CLIP);

                switch (msg.getStatus()) {
                    case ONGOING:
                        lbl.getStyleClass().add("ongoing");
                        break;
                    case SUCCESSFUL:
                        lbl.getStyleClass().add("successful");
                        break;
                    case FAILED:
                        lbl.getStyleClass().add("failed");
                        break;
                    default:
                        break;
                }
                lbl.getStyleClass().add("status-label");

                if (index > 0) {
                    Label lblDelim = new Label();
                    lblDelim.setText(" | ");
                    lblDelim.getStyleClass().add("delimeter");
                    statusFooterBox.getChildren().add(lblDelim);
                    HBox delimPane = new HBox();
                    delimPane.setAlignment(Pos.BASELINE_CENTER);
                    HBox.setHgrow(delimPane, Priority.ALWAYS);
                    statusFooterBox.getChildren().add(delimPane);
                }
                statusFooterBox.getChildren().add(lbl);

            }
        }

        // Removing both and then adding the status box leaves it in the footer exactly once and
        // hides the grid.
        mainFooterBox.getChildren().remove(mainFooterGridPane);
        mainFooterBox.getChildren().remove(statusFooterBox);
        mainFooterBox.getChildren().add(statusFooterBox);
        statusFooterBox.setVisible(true);

        // Cancelling the old timer stops an earlier countdown from clearing newer messages early.
        // The new daemon timer does not keep the JVM alive, and after MESSAGES_SHOW_PERIOD
        // milliseconds it clears the messages and restores the grid on the FX thread.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Platform.runLater(() -> {
                    statusService.clearMessages();
                    drawInfoPane();
                });
            }
        }, StatusService.MESSAGES_SHOW_PERIOD);
    }

    /**
     * Empties the status row and makes the info grid the only one of the two boxes in the footer.
     */
    private synchronized void drawInfoPane() {
        List<Node> messageNodes = statusFooterBox.getChildren();

        for (Iterator<Node> iterator = messageNodes.iterator(); iterator.hasNext();) {
            iterator.next();
            iterator.remove();
        }
        mainFooterBox.getChildren().remove(mainFooterGridPane);
        mainFooterBox.getChildren().remove(statusFooterBox);
        mainFooterBox.getChildren().add(mainFooterGridPane);
    }

    /**
     * May be called from any thread, so rendering is posted to the FX thread.
     */
    @Override
    public void onRenderMessages(List<StatusService.Message> messages) {
        Platform.runLater(() -> renderMessagePane(messages));
    }

    /**
     * Opens the upgrade URL in the default browser; an IOException from the launch is only logged.
     */
    public void handleUpgradeButtonAction() {
        try {
            Desktop.getDesktop().browse(URI.create(licenseService.getUpgradePayUrl()));
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * new URI throws the checked URISyntaxException, which is logged along with browser launch
     * failures.
     */
    public void handleKandaAction() {
        String url = licenseService.getDeveloperSiteUrl();
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Same pattern as handleKandaAction, using the app site URL.
     */
    public void handleCallnoteAction() {
        String url = licenseService.getAppSiteUrl();
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException | URISyntaxException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Warns once per recording: only if not already warned, the recorder is running and the
     * window-ratio setting is on for its type. The flag is set before the dialog is posted, so
     * repeated calls queue no more dialogs.
     */
    @Override
    public void ratioChanged() {
        if (!hasChangedResolution() && recorder.isStarted() && settingService.getWindowRatio(recorder.getType())) {
            setHasChangedResolution(true);
            Platform.runLater(() -> showDialog(stageFactory.getDialog(getWindow(),
                    messageSource.getMessage("warning.ratio.changed", recorder.getType()),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true))));
        }
    }

    public boolean hasChangedResolution() {
        return hasChangedResolution;
    }

    public void setHasChangedResolution(boolean hasChangedResolution) {
        this.hasChangedResolution = hasChangedResolution;
    }

    /**
     * Created once and reused, so add and remove work on the same instance.
     */
    public ChangeListener<Number> getLengthListener() {
        if (lengthListener == null) {
            lengthListener = (observable, oldValue, length) -> Platform
                    .runLater(() -> timerLabel.setText(durationConverter.toString(length)));
        }
        return lengthListener;
    }

    /**
     * A conversation start opens the popup only if recording is allowed. A stop closes it only
     * when no conversation remains, so ending one of several calls leaves it open. The first
     * detector check runs on the executor.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        detectorResolver.addStartListener(getClass().getName(), type -> {
            if (licenseService.isRecordingAllowed()) {
                Platform.runLater(this::showPopup);
            }
        });
        detectorResolver.addStopListener(getClass().getName(), type -> {
            if (!detectorResolver.hasConversation()) {
                Platform.runLater(this::closePopup);
            }
        });

        detectorResolver.addProcessListener(getClass().getName(), type -> {
            if (SystemOS.isWindows())
                return;
        });

        taskExecutor.submit(detectorResolver::check);
    }

    /**
     * Shows one dialog for each detector whose sound-switching notice is on and whose output
     * device is named after the app; two matches give two dialogs. With no match, the action runs
     * at once. The method always returns true.
     */
    @Override
    public boolean onQuit(final Runnable action) {
        boolean hasDialog = false;
        for (CallDetector detector : detectorResolver.getDetectors(
                d -> settingService.getNotifySoundSwitching(d.getType()) && StringUtils.equals(appName, d.getOutputDeviceName()))) {
            String message = messageSource.getMessage("dialog.quit.notification", detector.getDetectorName(), appName);
            showDialog(stageFactory.getDialog(getWindow(), message, "", null, "", action,
                    (ActionEvent event) -> action.run(),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
            hasDialog = true;
        }
        if (!hasDialog) {
            action.run();
        }
        return true;
    }

    /**
     * At least one audio mixer must exist before the inherited record handling runs; otherwise a
     * dialog is shown and nothing else happens.
     */
    @Override
    public void handleRecordButtonAction() {
        Mixer.Info[] info = AudioSystem.getMixerInfo();
        if (info.length == 0) {
            showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("no.devices.message"),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
            LOGGER.info("No audio found");
            return;
        }
        super.handleRecordButtonAction();
    }

    public void handleUpdateButtonAction() {
        versionService.openLatestBuild();
    }

    /**
     * After collapse, if the theme is now collapsed, the stage leaves full screen and the window
     * shrinks to the theme's minimum width.
     */
    public void handleCollapseButtonAction() {
        themeResolver.collapse(() -> {
            if (themeResolver.isCollapsed()) {
                getStage().setFullScreen(false);
                getWindow().setWidth(themeResolver.minWidthProperty().getValue());
            }
        });
    }

    /**
     * Adds or removes the collapsed style class on mainPanel to match the flag.
     */
    private void setCollapsed(boolean isCollapsed) {
        if (isCollapsed) {
            mainPanel.getStyleClass().add(STYLE_CLASSES.COLLAPSED);
        } else {
            mainPanel.getStyleClass().remove(STYLE_CLASSES.COLLAPSED);
        }
    }

}
