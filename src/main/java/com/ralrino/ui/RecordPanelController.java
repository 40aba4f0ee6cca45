/*
 * Builds the call-recording settings UI: a tab bar with one button per call detector, and one
 * panel per conversation type holding a title, a status, a tip, a control bar, option checkboxes
 * and a video sub-panel. Every per-type getter creates its node on first request and caches it in
 * a map keyed by type, so later calls return the same node instance. initialize builds the tab
 * bar, inserts every type's panel under it, registers each panel with its tab and restores the
 * saved current panel. Option checkboxes are tied to settings through the inherited bind with a
 * per-type key suffix and a disable condition, and that condition always includes an active
 * recording.
 */
package com.ralrino.ui;

import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetector;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.record.Recorder;
import com.ralrino.service.security.AccessCheckerObserver;
import com.ralrino.tools.Statistics;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecordPanelController extends AbstractController implements Initializable {
    @FXML
    private VBox recordPanel;

    @Autowired
    private CallDetectorResolver callDetectorResolver;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private Recorder recorder;
    @Autowired
    private ThemeResolver themeResolver;
    @Autowired
    private AccessCheckerObserver accessCheckerObserver;

    /**
     * Created once by getTabBar and reused, so initialize can check whether it is already
     * attached.
     */
    private HBox tabBar;


    private Map<ConversationType, Button> recordTabs;
    private Map<ConversationType, VBox> recordPanels;

    private Map<ConversationType, Label> titleLabels;
    private Map<ConversationType, Label> statusLabels;
    private Map<ConversationType, CheckBox> autoRecordBoxes;
    private Map<ConversationType, CheckBox> disableRecordBoxes;
    private Map<ConversationType, CheckBox> recordVideoBoxes;
    private Map<ConversationType, CheckBox> reduceBorderBoxes;
    private Map<ConversationType, VBox> videoChildPanels;
    private Map<ConversationType, HBox> controlBars;
    private Map<ConversationType, Label> tipLabels;

    private final static Logger LOGGER = Logger.getLogger(RecordPanelController.class);

    /**
     * Each map getter creates its HashMap on first use, so callers never get null and every
     * per-type cache starts empty.
     */
    public Map<ConversationType, Label> getTipLabels() {
        if (tipLabels == null) {
            tipLabels = new HashMap<>();
        }
        return tipLabels;
    }

    public Map<ConversationType, Button> getRecordTabs() {
        if (recordTabs == null) {
            recordTabs = new HashMap<>();
        }
        return recordTabs;
    }

    public Map<ConversationType, VBox> getRecordPanels() {
        if (recordPanels == null) {
            recordPanels = new HashMap<>();
        }
        return recordPanels;
    }

    public Map<ConversationType, Label> getTitleLabels() {
        if (titleLabels == null) {
            titleLabels = new HashMap<>();
        }
        return titleLabels;
    }

    public Map<ConversationType, Label> getStatusLabels() {
        if (statusLabels == null) {
            statusLabels = new HashMap<>();
        }
        return statusLabels;
    }

    public Map<ConversationType, CheckBox> getAutoRecordBoxes() {
        if (autoRecordBoxes == null) {
            autoRecordBoxes = new HashMap<>();
        }
        return autoRecordBoxes;
    }

    public Map<ConversationType, CheckBox> getDisableRecordBoxes() {
        if (disableRecordBoxes == null) {
            disableRecordBoxes = new HashMap<>();
        }
        return disableRecordBoxes;
    }

    public Map<ConversationType, CheckBox> getRecordVideoBoxes() {
        if (recordVideoBoxes == null) {
            recordVideoBoxes = new HashMap<>();
        }
        return recordVideoBoxes;
    }

    public Map<ConversationType, CheckBox> getReduceBorderBoxes() {
        if (reduceBorderBoxes == null) {
            reduceBorderBoxes = new HashMap<>();
        }
        return reduceBorderBoxes;
    }

    public Map<ConversationType, VBox> getVideoChildPanels() {
        if (videoChildPanels == null) {
            videoChildPanels = new HashMap<>();
        }
        return videoChildPanels;
    }

    public Map<ConversationType, HBox> getControlBars() {
        if (controlBars == null) {
            controlBars = new HashMap<>();
        }
        return controlBars;
    }

    /**
     * The title carries the detector's display name. The light theme uses the upper-case message
     * variant, and binding keeps the text following locale changes.
     */
    public Label getTitleLabel(ConversationType type) {
        if (!getTitleLabels().containsKey(type)) {
            Label title = new Label();
            String name = callDetectorResolver.getDetector(type).getDetectorName();
            if (themeResolver.getTheme() == Theme.LIGHT) {
                title.textProperty().bind(messageSource.messageUpperProperty("record.calls.title", name));
            } else {
                title.textProperty().bind(messageSource.messageProperty("record.calls.title", name));
            }
            title.getStyleClass().add(STYLE_CLASSES.TITLE);

            getTitleLabels().put(type, title);
        }

        return getTitleLabels().get(type);
    }

    /**
     * GoToMeeting, and WebEx or FaceTime on macOS, never get an entry, so this returns null for
     * them and callers must check for null. For other types the label is shown, and takes space,
     * only while the detector is connected.
     */
    public Label getStatusLabel(ConversationType type) {
        if (!getStatusLabels().containsKey(type) && type != ConversationType.GOTOMEETING
                && !(type == ConversationType.WEBEX && SystemOS.isMac()) && !(type == ConversationType.FACETIME && SystemOS.isMac())) {
            Label status = new Label();
            status.getStyleClass().add(STYLE_CLASSES.STATUS);
            status.visibleProperty().bind(callDetectorResolver.getDetector(type).connectedProperty());
            status.managedProperty().bind(status.visibleProperty());
            getStatusLabels().put(type, status);
        }
        return getStatusLabels().get(type);
    }

    public CheckBox getAutoRecordBox(ConversationType type) {
        if (!getAutoRecordBoxes().containsKey(type)) {
            CallDetector detector = callDetectorResolver.getDetector(type);
            CheckBox box = new CheckBox();
            // These four types get the box forced unchecked and hidden before it is bound to its
            // setting.
            if (type == ConversationType.SKYPEFORWEB || type == ConversationType.GOOGLEMEET
                    || type == ConversationType.SKYPE || type == ConversationType.VIBER) {
                box.selectedProperty().setValue(false);
                box.visibleProperty().setValue(false);
            }
            // The box is disabled while recording, while the detector is disabled or while it is
            // not connected.
            bind(box, type, "-auto-record", recorder.recordingProperty()
                    .or(detector.enabledProperty().not())
                    .or(detector.connectedProperty().not()));
            box.textProperty().bind(messageSource.messageProperty("option.auto.record"));
            getAutoRecordBoxes().put(type, box);
        }
        return getAutoRecordBoxes().get(type);
    }

    public CheckBox getDisableRecordBox(ConversationType type) {
        if (!getDisableRecordBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            // Only an active recording disables this box, whatever the detector's state.
            bind(box, type, "-disable-record",
                    recorder.recordingProperty());
            box.textProperty().bind(messageSource.messageProperty("option.disable.record",
                    callDetectorResolver.getDetector(type).getDetectorName()));
            getDisableRecordBoxes().put(type, box);

        }
        return getDisableRecordBoxes().get(type);
    }

    public CheckBox getRecordVideoBox(ConversationType type) {
        if (!getRecordVideoBoxes().containsKey(type)) {
            CallDetector detector = callDetectorResolver.getDetector(type);
            CheckBox box = new CheckBox();
            bind(box, type, "-record-video",
                    recorder.recordingProperty()
                            .or(detector.enabledProperty().not())
                            .or(detector.connectedProperty().not()));
            box.textProperty().bind(messageSource.messageProperty("option.record.video",
                    detector.getDetectorName()));
            getRecordVideoBoxes().put(type, box);

        }
        return getRecordVideoBoxes().get(type);
    }

    public CheckBox getReduceBorderBox(ConversationType type) {
        if (!getReduceBorderBoxes().containsKey(type)) {
            CallDetector detector = callDetectorResolver.getDetector(type);
            CheckBox box = new CheckBox();
            // Clear the option when video recording gets switched off
            this.settingService.recordVideoProperty(type).addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    box.setSelected(false);
                }
            });
            // Disabled unless all of these hold: not recording, a pro license, video recording on
            // for this type, and the detector enabled and connected.
            bind(box, type, "-window-ratio",
                    recorder.recordingProperty()
                            .or(licenseService.proProperty().not()
                                    .or(this.settingService.recordVideoProperty(type).not()
                                            .or(detector.enabledProperty().not())))
                            .or(detector.connectedProperty().not()));
            box.textProperty().bind(messageSource.messageProperty("option.window.ratio",
                    detector.getDetectorName()));
            getReduceBorderBoxes().put(type, box);

        }
        return getReduceBorderBoxes().get(type);
    }

    public CheckBox getNotifyBox(ConversationType type) {
        return null;
    }

    /**
     * Only GoToMeeting and Zoom get a cached tip. For any other type the label built here is
     * dropped and the method returns null.
     */
    public Label getTipLabel(ConversationType type) {
        if (!getTipLabels().containsKey(type)) {
            final Label tipLabel = new Label();
            tipLabel.getStyleClass().add(STYLE_CLASSES.TIP);
            tipLabel.setWrapText(true);

            if (type == ConversationType.GOTOMEETING) {
                tipLabel.textProperty().bind(messageSource.messageProperty("record.gotomeeting.tip"));
                getTipLabels().put(type, tipLabel);
            }
            if (type == ConversationType.ZOOM) {
                tipLabel.textProperty().bind(messageSource.messageProperty("record.zoom.tip"));
                getTipLabels().put(type, tipLabel);
            }
        }
        return getTipLabels().get(type);
    }

    public CheckBox getRecordChat(ConversationType type) {
        return null;
    }

    public CheckBox getOnTopBox(ConversationType type) {
        return null;
    }

    /**
     * The reduce-border option and its note are added only if the box is visible when the panel is
     * first built; later visibility changes do not add them. The warning label is always added
     * last.
     */
    public VBox getVideoChildPanel(ConversationType type) {
        if (!getVideoChildPanels().containsKey(type)) {
            VBox panel = new VBox();
            CheckBox onTopBox = getOnTopBox(type);
            CheckBox reduceBox = getReduceBorderBox(type);


            if (onTopBox != null) {
                panel.getChildren().addAll(onTopBox,
                        getBoxGap(onTopBox));
            }
            if (reduceBox != null && reduceBox.isVisible()) {
                Label label = new Label();
                label.textProperty().bind(messageSource.messageProperty("option.window.ratio.note"));
                label.getStyleClass().add(STYLE_CLASSES.NOTE_UNDER);

                panel.getChildren().addAll(reduceBox,
                        label);
            }

            final Label warningMessage = new Label();
            warningMessage.getStyleClass().add(STYLE_CLASSES.ADVICE);
            warningMessage.textProperty().bind(messageSource.messageProperty("option.notify.participants.replace"));

            panel.getChildren().add(warningMessage);

            panel.getStyleClass().add(STYLE_CLASSES.CHILD);

            getVideoChildPanels().put(type, panel);
        }
        return getVideoChildPanels().get(type);
    }

    /**
     * Both buttons start hidden, and their managed state follows visibility, so a hidden button
     * takes no room in the bar.
     */
    public HBox getControlsBar(ConversationType type) {
        if (!getControlBars().containsKey(type)) {
            HBox controlsBar = new HBox();
            final CallDetector detector = callDetectorResolver.getDetector(type);
            final Button connectButton = new Button();
            final Button disconnectButton = new Button();

            controlsBar.setSpacing(10);
            controlsBar.setAlignment(Pos.CENTER_LEFT);
            controlsBar.getStyleClass().add(STYLE_CLASSES.CONTROLS);
            connectButton.textProperty().bind(messageSource.messageUpperProperty("button.connect"));
            connectButton.setVisible(false);
            connectButton.managedProperty().bind(connectButton.visibleProperty());
            connectButton.setMinWidth(Button.USE_PREF_SIZE);
            disconnectButton.textProperty().bind(messageSource.messageUpperProperty("button.disconnect"));
            disconnectButton.setVisible(false);
            disconnectButton.managedProperty().bind(disconnectButton.visibleProperty());
            disconnectButton.setMinWidth(Button.USE_PREF_SIZE);

            controlsBar.getChildren().addAll(connectButton, disconnectButton);

            // A connect button appears only on macOS for GoToMeeting or Viber. It is bound visible
            // only when the application file exists, and then only while no conversation process
            // is running.
            if ((type == ConversationType.GOTOMEETING || type == ConversationType.VIBER) && SystemOS.isMac()) {
                connectButton.setOnAction(event -> {
                    detector.open();
                });
                if (detector.getApplication() != null && detector.getApplication().exists()) {
                    LOGGER.info("Application " + type + " exists, set connect button");
                    connectButton.visibleProperty().bind(detector.conversationProcessProperty().not());
                } else {
                    LOGGER.info("Application " + type + " does not exist");
                }
            }

            getControlBars().put(type, controlsBar);
        }
        return getControlBars().get(type);
    }

    /**
     * Child order is title, status, tip and gap, control bar, auto-record, disable-record, the
     * notify, chat and video boxes, then the video sub-panel. Each optional item is skipped when
     * its getter returns null.
     */
    public VBox getRecordPanel(ConversationType type) {
        if (!getRecordPanels().containsKey(type)) {
            VBox panel = new VBox();

            final Label tipLabel = getTipLabel(type);
            final Label statusLabel = getStatusLabel(type);
            final CheckBox autoRecordBox = getAutoRecordBox(type);
            final CheckBox disableRecordBox = getDisableRecordBox(type);
            final CheckBox notifyBox = getNotifyBox(type);
            final CheckBox recordChatBox = getRecordChat(type);
            final CheckBox recordVideoBox = getRecordVideoBox(type);

            // Lets the panel take the spare vertical space in its VBox parent.
            VBox.setVgrow(panel, Priority.ALWAYS);

            panel.getChildren().add(getTitleLabel(type));
            if (statusLabel != null) {
                panel.getChildren().add(statusLabel);
            }
            if (tipLabel != null) {
                panel.getChildren().addAll(tipLabel, getBoxGap(tipLabel));
            }
            // Calls getControlsBar twice, and the cache returns the same bar both times.
            panel.getChildren().addAll(getControlsBar(type), getBoxGap(getControlsBar(type)));
            panel.getChildren().addAll(autoRecordBox, getBoxGap(autoRecordBox));
            if (disableRecordBox != null) {
                panel.getChildren().addAll(disableRecordBox,
                        getBoxGap(disableRecordBox));
            }

            if (notifyBox != null) {
                panel.getChildren().addAll(notifyBox,
                        getBoxGap(notifyBox));
            }

            if (recordChatBox != null) {
                panel.getChildren().addAll(recordChatBox,
                        getBoxGap(recordChatBox));
            }
            if (recordVideoBox != null) {
                panel.getChildren().addAll(recordVideoBox,
                        getBoxGap(recordVideoBox));
            }

            panel.getChildren().addAll(getVideoChildPanel(type),
                    getBoxGap(getVideoChildPanel(type)));

            getRecordPanels().put(type, panel);

        }
        return getRecordPanels().get(type);
    }

    /**
     * The button's style class is the detector id. The tab's panel is built on the first click,
     * not when the tab is created.
     */
    public Button getTabButton(ConversationType type) {
        if (!getRecordTabs().containsKey(type)) {
            Button button = new Button();
            final CallDetector detector = callDetectorResolver.getDetector(type);
            button.getStyleClass().add(detector.getDetectorId());
            button.setOnAction(event -> showPanel(getRecordPanel(type), type));
            // Skype for Web gets fixed text, and every other type follows the detector's name
            // property.
            if (type == ConversationType.SKYPEFORWEB) {
                button.setText("Skype Web");
            } else {
                button.textProperty().bind(detector.detectorNameProperty());
            }
            getRecordTabs().put(type, button);
        }
        return getRecordTabs().get(type);
    }


    /**
     * The permission key is "canRecord" plus the type's string form. If it is not granted, the
     * upgrade dialog opens and the current panel stays as it is.
     */
    private void showPanel(Node panel, final ConversationType type) {
        if (accessCheckerObserver.isGranted("canRecord" + type.toString()).getValue()) {
            this.setCurrentPanel(panel);

        } else {
            this.showDialog(stageFactory.getUpgradeDialogPopup(getWindow()));
        }
    }

    public HBox getTabSeparator() {
        HBox separator = new HBox();
        separator.getStyleClass().add(STYLE_CLASSES.SEPARATOR);
        // Separators stretch only in the light theme, which spreads the tabs across the bar.
        if (themeResolver.getTheme() == Theme.LIGHT) {
            HBox.setHgrow(separator, Priority.ALWAYS);
        }

        return separator;
    }

    /**
     * Builds only on the first call, so later calls return the cached bar and ignore the types
     * passed in.
     */
    public HBox getTabBar(List<ConversationType> types) {
        if (tabBar == null) {
            tabBar = new HBox();
            tabBar.getStyleClass().add(STYLE_CLASSES.TABS);
            types.forEach(type -> {
                tabBar.getChildren().addAll(getTabButton(type), getTabSeparator());
            });
            // Drop the trailing separator
            if (!tabBar.getChildren().isEmpty()) {
                // Tabs and separators alternate, so three types give six children, and removing
                // the last leaves tab, sep, tab, sep, tab.
                tabBar.getChildren().remove(tabBar.getChildren().size() - 1);
            }
        }
        return tabBar;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Statistics.start(getClass().getName());

        // A LinkedHashMap keeps the panel-to-tab pairs in detector order.
        Map<Node, Button> panels = new LinkedHashMap<>();

        final HBox tabBar = getTabBar(callDetectorResolver.getDetectors().stream().map(CallDetector::getType).collect(Collectors.toList()));
        Statistics.start(getClass().getName());

        // The tab bar is cached, so the check avoids inserting it twice if initialize runs again.
        // Index 0 keeps it at the top.
        if (!recordPanel.getChildren().contains(tabBar)) {
            recordPanel.getChildren().add(0, tabBar);
        }

        for (CallDetector detector : callDetectorResolver.getDetectors()) {
            ConversationType type = detector.getType();
            panels.put(getRecordPanel(type), getTabButton(type));
            // Each panel is inserted at index 1, just below the tab bar, so detectors A, B, C end
            // up laid out as tabBar, C, B, A.
            recordPanel.getChildren().add(1, getRecordPanel(type));
        }

        setRootPanel(recordPanel);
        setPanels(panels);
        setPanelIndex(1);
        // Restores the panel saved in the settings under the root panel's id, which setRootPanel
        // has just set.
        setCurrentPanel(settingService.getCurrentPanel(getRootPanel().getId()));
        setInitialized(true);
        Statistics.stop(getClass().getName());
    }

    public void handleProblemsAction() {
        // Opens the contact dialog over the window that shows the root panel, so it needs the
        // panel to be attached to a scene.
        this.showDialog(this.stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
    }
}
