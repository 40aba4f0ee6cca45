/*
 * Builds and manages a JavaFX panel with one tab and one settings page per connected sharing
 * account, and keeps those controls in sync with stored settings, account connection state and the
 * subtitles permission. Each page is assembled by lazy getters that create a control once per
 * account type, cache it in a per-type map and return the cached node on every later call.
 * initialize builds the tab bar, inserts every account page, registers a connection listener per
 * service and asks each service to check its connection. Checkbox listeners write upload choices
 * back to settings, and a settings listener writes them back into the checkboxes, with the
 * isUpdating flag keeping the two from looping.
 */
package com.ralrino.ui;

import com.evernote.edam.type.Notebook;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.service.account.AccountService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.ConnectionListener;
import com.ralrino.service.account.EvernoteService;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.account.exceptions.ConnectException;
import com.ralrino.service.security.AccessChecker;
import com.ralrino.service.security.AccessCheckerObserver;
import com.ralrino.service.security.UnknownPermissionException;
import com.ralrino.tools.Statistics;
import com.ralrino.ui.listener.SubtitlesListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * As a Spring component its services are injected, and as an FXML Initializable it has initialize
 * called once accountPanel has been injected from the layout.
 */
@Component
public class AccountPanelController extends AbstractController implements Initializable, SubtitlesListener {
    @FXML
    private VBox accountPanel;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private AccountServiceResolver serviceResolver;
    @Autowired
    private EvernoteService evernoteService;
    @Autowired
    private GmailService gmailService;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private ThemeResolver themeResolver;
    @Autowired
    private AccessChecker accessChecker;
    @Autowired
    private AccessCheckerObserver accessCheckerObserver;
    @Autowired
    private LicenseService licenseService;

    private static final Logger LOGGER = Logger.getLogger(AccountPanelController.class);

    private HBox tabBar;
    private ComboBox<String> notebookBox;

    /**
     * Each map caches, per account type, the node its matching getter builds, so a control is
     * created once and shared by every later caller.
     */
    private Map<AccountType, Button> accountTabs;
    private Map<AccountType, VBox> accountPanels;
    private Map<AccountType, Label> titleLabels;
    private Map<AccountType, Label> statusLabels;
    private Map<AccountType, Label> tipLabels;
    private Map<AccountType, CheckBox> autoSendBoxes;
    private Map<AccountType, CheckBox> confirmBoxes;
    private Map<AccountType, HBox> forms;
    private Map<AccountType, VBox> shareForms;
    /**
     * Outer map is keyed by account, inner map by upload type; the inner maps are LinkedHashMaps,
     * so iteration follows the order in which the boxes were created.
     */
    private Map<AccountType, Map<UploadType, CheckBox>> uploadBoxes;
    private Map<AccountType, CheckBox> allBoxes;
    private Map<AccountType, ToolBar> controlBars;
    private Map<AccountType, Button> connectButtons;
    private Map<AccountType, Button> disconnectButtons;

    // Set while the upload boxes are refreshed from settings, so the change is not written back
    private boolean isUpdating;

    /**
     * Creates the map on first use; every other map getter below follows the same lazy pattern.
     */
    public Map<AccountType, Button> getAccountTabs() {
        if (accountTabs == null) {
            accountTabs = new HashMap<>();
        }
        return accountTabs;
    }

    public Map<AccountType, VBox> getAccountPanels() {
        if (accountPanels == null) {
            accountPanels = new HashMap<>();
        }
        return accountPanels;
    }

    public Map<AccountType, Label> getTitleLabels() {
        if (titleLabels == null) {
            titleLabels = new HashMap<>();
        }
        return titleLabels;
    }

    public Map<AccountType, Label> getStatusLabels() {
        if (statusLabels == null) {
            statusLabels = new HashMap<>();
        }
        return statusLabels;
    }

    public Map<AccountType, Label> getTipLabels() {
        if (tipLabels == null) {
            tipLabels = new HashMap<>();
        }
        return tipLabels;
    }

    public Map<AccountType, CheckBox> getAutoSendBoxes() {
        if (autoSendBoxes == null) {
            autoSendBoxes = new HashMap<>();
        }
        return autoSendBoxes;
    }

    public Map<AccountType, CheckBox> getConfirmBoxes() {
        if (confirmBoxes == null) {
            confirmBoxes = new HashMap<>();
        }
        return confirmBoxes;
    }

    public Map<AccountType, HBox> getForms() {
        if (forms == null) {
            forms = new HashMap<>();
        }
        return forms;
    }

    public Map<AccountType, VBox> getShareForms() {
        if (shareForms == null) {
            shareForms = new HashMap<>();
        }
        return shareForms;
    }

    public Map<AccountType, Map<UploadType, CheckBox>> getUploadBoxes() {
        if (uploadBoxes == null) {
            uploadBoxes = new HashMap<>();
        }
        return uploadBoxes;
    }

    public Map<AccountType, CheckBox> getAllBoxes() {
        if (allBoxes == null) {
            allBoxes = new HashMap<>();
        }
        return allBoxes;
    }

    public Map<AccountType, ToolBar> getControlBars() {
        if (controlBars == null) {
            controlBars = new HashMap<>();
        }
        return controlBars;
    }

    public Map<AccountType, Button> getConnectButtons() {
        if (connectButtons == null) {
            connectButtons = new HashMap<>();
        }
        return connectButtons;
    }

    public Map<AccountType, Button> getDisconnectButtons() {
        if (disconnectButtons == null) {
            disconnectButtons = new HashMap<>();
        }
        return disconnectButtons;
    }

    /**
     * Returns a new Pane on every call, since a JavaFX node can have only one parent.
     */
    public Pane getBoxTitleGap() {
        Pane titleGap = new Pane();
        titleGap.getStyleClass().add(STYLE_CLASSES.BOX_TITLE_GAP);
        return titleGap;
    }

    public Label getTitleLabel(AccountType type) {
        if (!getTitleLabels().containsKey(type)) {
            Label title = new Label();
            title.getStyleClass().add(STYLE_CLASSES.TITLE);
            // The theme is read once, when the label is first built, so the bound service name
            // follows the theme that was active at that moment.
            title.textProperty().bind(serviceResolver.getService(type).serviceNameProperty(themeResolver.getTheme() == Theme.LIGHT));
            getTitleLabels().put(type, title);
        }
        return getTitleLabels().get(type);
    }

    public Label getStatusLabel(AccountType type) {
        if (!getStatusLabels().containsKey(type)) {
            Label status = new Label();
            status.getStyleClass().add(STYLE_CLASSES.STATUS);
            // The label shows only while the service is connected; binding managed to visible
            // removes it from layout when hidden, and its text is filled in by onConnect.
            status.visibleProperty().bind(serviceResolver.getService(type).connectedProperty());
            status.managedProperty().bind(status.visibleProperty());
            getStatusLabels().put(type, status);
        }
        return getStatusLabels().get(type);
    }

    public Label getTipLabel(AccountType type) {
        if (!getTipLabels().containsKey(type)) {
            Label tipLabel = new Label();
            tipLabel.getStyleClass().add(STYLE_CLASSES.TIP);
            tipLabel.setWrapText(true);

            // Only YouTube gets a stored tip label; for any other type nothing is put into the
            // map, so the method returns null and getAccountPanel puts a title gap in its place.
            if (type == AccountType.YOUTUBE) {
                tipLabel.textProperty().bind(messageSource.messageProperty("youtube.tip"));
                getTipLabels().put(type, tipLabel);
            }
        }
        return getTipLabels().get(type);
    }

    public CheckBox getAutoSendBox(AccountType type) {
        if (!getAutoSendBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            // Two-way binding to a boolean setting whose key is the service id followed by
            // -auto-send, so ticking the box updates the setting and a setting change updates the
            // box.
            box.selectedProperty().bindBidirectional(settingService.getPropertyBoolean(serviceResolver.getService(type).getServiceId() + "-auto-send"));
            box.textProperty().bind(messageSource.messageProperty("option.auto.send", serviceResolver.getService(type).getServiceName()));
            getAutoSendBoxes().put(type, box);
        }
        return getAutoSendBoxes().get(type);
    }

    public CheckBox getConfirmBox(AccountType type) {
        if (!getConfirmBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            // Same as the auto-send box, but the setting key ends in -confirm-before-send.
            box.selectedProperty().bindBidirectional(settingService.getPropertyBoolean(serviceResolver.getService(type).getServiceId() + "-confirm-before-send"));
            box.textProperty().bind(messageSource.messageProperty("option.confirm.before.send", serviceResolver.getService(type).getServiceName()));
            getConfirmBoxes().put(type, box);
        }
        return getConfirmBoxes().get(type);
    }

    public ComboBox<String> getNotebookBox() {
        if (notebookBox == null) {
            notebookBox = new ComboBox<>();
            notebookBox.setMaxWidth(300);
            // The selected name is mapped back to a notebook and its GUID is stored; if two
            // notebooks share a name, the first in the service's list wins.
            notebookBox.valueProperty().addListener((observable, oldValue, newValue) -> {
                // Concatenation turns a null value into the text null; when no notebook name
                // matches, the stored setting is left unchanged.
                Notebook notebook = evernoteService.getNotebooks().stream()
                        .filter(n -> StringUtils.equals(n.getName(), newValue + ""))
                        .findFirst().orElse(null);
                if (notebook != null) {
                    settingService.setSetting("evernote-notebook", notebook.getGuid());
                }
            });
        }
        return notebookBox;
    }

    public HBox getForm(AccountType type) {
        if (!getForms().containsKey(type)) {
            HBox bar = new HBox();
            // Evernote gets a notebook chooser and Gmail gets a recipients field bound two-way to
            // the service; any other type gets an empty bar, which getAccountPanel checks before
            // adding a gap.
            if (type == AccountType.EVERNOTE) {
                Label label = new Label();
                label.textProperty().bind(messageSource.messageProperty("option.evernote.notebook"));
                label.setWrapText(true);
                bar.getChildren().addAll(label, getNotebookBox());
            } else if (type == AccountType.GMAIL) {
                Label label = new Label();
                TextField field = new TextField();
                label.textProperty().bind(messageSource.messageProperty("option.recipients"));
                label.setWrapText(true);
                field.setPrefWidth(200);
                field.textProperty().bindBidirectional(gmailService.recipientsProperty());
                bar.getChildren().addAll(label, field);
            }
            bar.getStyleClass().add(STYLE_CLASSES.FORM);
            // The form is visible only while the account is connected.
            bar.visibleProperty().bind(serviceResolver.getService(type).connectedProperty());
            bar.managedProperty().bind(bar.visibleProperty());
            getForms().put(type, bar);
        }
        return getForms().get(type);
    }

    public Map<UploadType, CheckBox> getUploadBoxes(AccountType type) {
        if (!getUploadBoxes().containsKey(type)) {
            // A LinkedHashMap keeps the boxes in creation order, which later decides the order of
            // uploads written to settings.
            getUploadBoxes().put(type, new LinkedHashMap<>());
        }
        return getUploadBoxes().get(type);
    }

    public CheckBox getUploadBox(AccountType accountType, UploadType uploadType) {
        if (!getUploadBoxes(accountType).containsKey(uploadType)) {
            // No box is created for an upload the service does not support; the method then
            // returns null, and every call checks support again.
            if (serviceResolver.getService(accountType).supports(uploadType)) {
                CheckBox box = new CheckBox();
                box.textProperty().bind(messageSource.messageProperty(uploadType.getId()));
                if (uploadType == UploadType.SUBTITLES) {
                    // Unselect subtitles when the permission is revoked
                    accessCheckerObserver.isGranted("canGenerateSubtitles").addListener((observable, oldValue, newValue) -> {
                        if (oldValue && !newValue) {
                            box.selectedProperty().setValue(false);
                        }
                    });
                }
                getUploadBoxes(accountType).put(uploadType, box);
            }
        }
        return getUploadBoxes(accountType).get(uploadType);
    }

    public CheckBox getAllBox(AccountType type) {
        if (!getAllBoxes().containsKey(type)) {
            CheckBox box = new CheckBox();
            box.textProperty().bind(messageSource.messageProperty("share.page.checkbox.everything"));
            getAllBoxes().put(type, box);
        }
        return getAllBoxes().get(type);
    }

    @Override
    public void changeSubtitlesCheckbox() {
        // Goes over every service returned by getServices(true) and unticks a ticked subtitles box
        // wherever the permission is not granted; a null box means the service does not support
        // subtitles.
        for (AccountService service : serviceResolver.getServices(true)) {
            AccountType type = service.getType();

            // getUploadBox creates the box if it is missing and supported, so this check can
            // create a box before its share form exists.
            if (getUploadBox(type, UploadType.SUBTITLES) != null && getUploadBox(type, UploadType.SUBTITLES).selectedProperty().getValue()
                    && !accessCheckerObserver.isGranted("canGenerateSubtitles").getValue()) {
                getUploadBox(type, UploadType.SUBTITLES).setSelected(false);
            }
        }
    }

    public VBox getShareForm(AccountType type) {
        if (!getShareForms().containsKey(type)) {
            VBox formBox = new VBox();
            Label label = new Label();
            CheckBox allBox = getAllBox(type);
            HBox boxes = new HBox(), additionalBoxes = new HBox();
            boolean isAllSelected;

            // The two theme checks use equals and == on the same value, which give the same result
            // for an enum constant.
            if (Theme.LIGHT.equals(themeResolver.getTheme())) {
                boxes.getStyleClass().add("account-media-box");
                additionalBoxes.getStyleClass().add("account-media-box");
            }

            label.getStyleClass().add(STYLE_CLASSES.TITLE);

            if (themeResolver.getTheme() == Theme.LIGHT) {
                label.textProperty().bind(messageSource.messageUpperProperty("dialog.forward.auto.sharing.options"));
            } else {
                label.textProperty().bind(messageSource.messageUpperProperty("dialog.forward.sharing.options"));
            }

            // The first four upload boxes go on the first row, the rest on a second one
            serviceResolver.getService(type).getSupportedUploads().forEach(uploadType -> {
                if (boxes.getChildren().size() >= 4) {
                    additionalBoxes.getChildren().add(getUploadBox(type, uploadType));
                } else {
                    boxes.getChildren().add(getUploadBox(type, uploadType));
                }
            });

            formBox.getChildren().addAll(label, allBox, boxes, additionalBoxes);
            formBox.getStyleClass().add(STYLE_CLASSES.FORM);

            // Starts true and is ANDed with each existing box, so the everything box starts ticked
            // only when every supported upload is stored; with no supported uploads it stays true.
            isAllSelected = true;
            for (UploadType uploadType : UploadType.values()) {
                CheckBox field = getUploadBox(type, uploadType);
                if (field != null) {
                    // Initial state comes from the stored upload list, with an empty list as the
                    // default; the listener is added after this, so setting the first state writes
                    // nothing back.
                    field.setSelected(settingService.getUploads(type, new ArrayList<>()).contains(uploadType));
                    isAllSelected = isAllSelected && field.isSelected();
                    field.selectedProperty().addListener((observable, oldValue, newValue) -> {
                        // Ticking subtitles without the permission shows the upgrade dialog and
                        // unticks the box at once; the early return skips the everything-box
                        // update and the settings write.
                        if (newValue && uploadType.equals(UploadType.SUBTITLES)) {
                            if (!accessCheckerObserver.isGranted("canGenerateSubtitles").getValue()) {
                                showDialog(stageFactory.getUpgradeDialogPopup(getWindow()));
                                field.setSelected(false);
                                return;
                            }
                        }

                        // Recomputes the everything box as the AND of all boxes and the subtitles
                        // permission; for example, with three boxes and two ticked it ends
                        // unticked, and it also ends unticked without the permission even when
                        // every box is ticked.
                        allBox.setSelected(true);
                        getUploadBoxes(type).values().forEach(checkBox -> allBox.setSelected(allBox.isSelected() && checkBox.isSelected() &&
                                accessCheckerObserver.isGranted("canGenerateSubtitles").getValue()));

                        // Skipped while the settings listener is pushing stored values into the
                        // boxes, so that refresh is not written straight back; otherwise the
                        // ticked boxes are saved in map order.
                        if (!isUpdating) {
                            settingService.setUploads(type, getUploadBoxes(type).keySet().stream()
                                    .filter(upload -> getUploadBoxes(type).get(upload).isSelected())
                                    .collect(Collectors.toList()));
                        }
                    });
                }
            }

            // Keeps the boxes in step when the uploads setting changes elsewhere; the list is read
            // when the change fires and applied later on the JavaFX thread.
            settingService.getUploadsProperty(type).addListener((observable, oldValue, newValue) -> {
                List<UploadType> newUploads = settingService.getUploads(type, new ArrayList<>());
                Platform.runLater(() -> {
                    // Any failure while updating is caught and logged, so the flag is always reset
                    // to false afterwards and later user changes are saved again.
                    isUpdating = true;
                    try {
                        getUploadBoxes(type).keySet().forEach(upload -> getUploadBoxes(type).get(upload).setSelected(newUploads.contains(upload)));
                    } catch (Throwable e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    isUpdating = false;
                });
            });

            allBox.setSelected(isAllSelected);
            // Sets every box to the everything box's state; each box whose state changes fires its
            // own listener, so each such change writes the upload list again, and ticking
            // subtitles without the permission still brings up the upgrade dialog.
            allBox.setOnAction(event -> {
                boolean isSelected = allBox.isSelected();
                getUploadBoxes(type).values().forEach(box -> box.setSelected(isSelected));
            });
            getShareForms().put(type, formBox);
        }
        return getShareForms().get(type);
    }

    public Button getConnectButton(AccountType type) {
        if (!getConnectButtons().containsKey(type)) {
            Button button = new Button();
            button.textProperty().bind(messageSource.messageUpperProperty("button.connect"));
            // Sends the analytics event first, then opens the connect dialog for this account's
            // service.
            button.setOnAction(event -> {
                licenseService.sendGoogleAnalyticsEvent("Sharing", "Connect", type.getName());
                showConnectDialog(serviceResolver.getService(type));
            });
            // The connect button is visible only while disconnected and the disconnect button only
            // while connected, so the control bar shows one of the two at a time.
            button.visibleProperty().bind(serviceResolver.getService(type).connectedProperty().not());
            button.managedProperty().bind(button.visibleProperty());
            getConnectButtons().put(type, button);
        }
        return getConnectButtons().get(type);
    }

    public Button getDisconnectButton(AccountType type) {
        if (!getDisconnectButtons().containsKey(type)) {
            Button button = new Button();
            button.textProperty().bind(messageSource.messageUpperProperty("button.disconnect"));
            button.setOnAction(event -> {
                licenseService.sendGoogleAnalyticsEvent("Sharing", "Disconnect", type.getName());
                // Disconnecting only calls the service; the bound visibility switches the buttons
                // and forms once the service's connected property changes.
                serviceResolver.getService(type).disconnect();
            });
            button.visibleProperty().bind(serviceResolver.getService(type).connectedProperty());
            button.managedProperty().bind(button.visibleProperty());
            getDisconnectButtons().put(type, button);
        }
        return getDisconnectButtons().get(type);
    }

    public ToolBar getControlBar(AccountType type) {
        if (!getControlBars().containsKey(type)) {
            ToolBar bar = new ToolBar();
            bar.getStyleClass().add(STYLE_CLASSES.CONTROLS);
            // Both buttons live in the bar; their bound visibility decides which one is shown.
            bar.getItems().addAll(getConnectButton(type), getDisconnectButton(type));
            getControlBars().put(type, bar);
        }
        return getControlBars().get(type);
    }

    public VBox getAccountPanel(AccountType type) {
        if (!getAccountPanels().containsKey(type)) {
            VBox panel = new VBox();
            List<Node> nodes = panel.getChildren();
            Pane gap;
            Label tipLabel = getTipLabel(type);

            // The page layout is title, status, tip or title gap, the two checkboxes with gaps,
            // the form, a gap shown only with the form, then the share options and the control
            // bar.
            VBox.setVgrow(panel, Priority.ALWAYS);
            nodes.addAll(Arrays.asList(getTitleLabel(type), getStatusLabel(type)));
            if (tipLabel != null) {
                // getBoxGap is called with the tip label here and with no argument below; both
                // forms come from the parent controller.
                nodes.addAll(Arrays.asList(tipLabel, getBoxGap(tipLabel)));
            } else {
                nodes.add(getBoxTitleGap());
            }
            nodes.addAll(Arrays.asList(getAutoSendBox(type), getBoxGap(), getConfirmBox(type),
                    getBoxGap(), getForm(type)));
            // Only Evernote and Gmail forms have children, so only they get the extra gap, which
            // shows and hides with the form.
            if (!getForm(type).getChildren().isEmpty()) {
                gap = getBoxGap();
                gap.visibleProperty().bind(getForm(type).visibleProperty());
                gap.managedProperty().bind(gap.visibleProperty());
                nodes.add(gap);
            }
            nodes.addAll(Arrays.asList(getShareForm(type), getControlBar(type)));
            getAccountPanels().put(type, panel);
        }
        return getAccountPanels().get(type);
    }

    public Button getTabButton(AccountType type) {
        if (!getAccountTabs().containsKey(type)) {
            Button button = new Button();
            button.getStyleClass().add(serviceResolver.getService(type).getServiceId());
            // The page is built on the first click if initialize has not built it already, and the
            // permission is checked on every click.
            button.setOnAction(event -> showPanel(getAccountPanel(type), type));
            getAccountTabs().put(type, button);
        }
        return getAccountTabs().get(type);
    }

    private void showPanel(Node panel, AccountType type) {
        try {
            // Switches to the page only when the account's permission is granted; otherwise the
            // upgrade dialog is shown and the current page stays.
            if (accessChecker.isGranted(getPermissionString(type))) {
                setCurrentPanel(panel);
            } else {
                showDialog(stageFactory.getUpgradeDialogPopup(getWindow()));
            }
        } catch (UnknownPermissionException e) {
            e.printStackTrace();
            // A permission name the checker does not know is only logged, so the click does
            // nothing visible.
            LOGGER.error(type.getName() + " class uses not registered permission.");
        }
    }

    /**
     * The permission is a verb prefix plus the account name: share for Evernote, send for email
     * and save for every other type, so an account named X gives canShareX, canSendX or canSaveX.
     */
    private String getPermissionString(AccountType type) {
        if (type == AccountType.EVERNOTE) {
            return "canShare" + type.getName();
        } else if (type == AccountType.EMAIL) {
            return "canSend" + type.getName();
        } else {
            return "canSave" + type.getName();
        }
    }

    public HBox getTabSeparator() {
        HBox separator = new HBox();
        separator.getStyleClass().add(STYLE_CLASSES.SEPARATOR);
        // In the light theme separators grow to take up the free width between tabs.
        if (themeResolver.getTheme() == Theme.LIGHT) {
            HBox.setHgrow(separator, Priority.ALWAYS);
        }
        return separator;
    }

    public HBox getTabBar(List<AccountType> types) {
        // Built only once; later calls return the cached bar and ignore the types passed in.
        if (tabBar == null) {
            tabBar = new HBox();
            tabBar.getStyleClass().add(STYLE_CLASSES.TABS);
            types.forEach(type -> {
                // Each type adds a button and a separator, so three types give six children and
                // five remain after the last separator is removed.
                tabBar.getChildren().addAll(getTabButton(type), getTabSeparator());
            });
            // Drop the trailing separator
            if (!tabBar.getChildren().isEmpty()) {
                tabBar.getChildren().remove(tabBar.getChildren().size() - 1);
            }
        }
        return tabBar;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Map<Node, Button> panels = new LinkedHashMap<>();
        HBox tabBar = getTabBar(serviceResolver.getServices(true).stream()
                .map(AccountService::getType)
                .collect(Collectors.toList()));
        Statistics.start(getClass().getName());

        // The check avoids adding the tab bar twice, since getTabBar returns the same node on
        // every call.
        if (!accountPanel.getChildren().contains(tabBar)) {
            accountPanel.getChildren().add(0, tabBar);
        }

        // Each page is inserted at index 1, right after the tab bar, so later services push
        // earlier pages down; with services A then B the children end up as tab bar, B, A.
        for (AccountService service : serviceResolver.getServices(true)) {
            AccountType type = service.getType();

            // The LinkedHashMap keeps service order for the parent controller, whatever order the
            // pages have in the layout.
            panels.put(getAccountPanel(type), getTabButton(type));
            accountPanel.getChildren().add(1, getAccountPanel(type));
            // The listener is registered under this class's name as its key, and check is called
            // afterwards, so the status label and notebook list can be filled as soon as the
            // connection is confirmed.
            service.addConnectionListener(getClass().getName(), getConnectionListener(type));
            service.check();
        }

        setRootPanel(accountPanel);
        setPanels(panels);
        // Account pages start at child index 1, after the tab bar, which is the value passed here.
        setPanelIndex(1);
        // Restores the page stored in settings for this root panel's id.
        setCurrentPanel(settingService.getCurrentPanel(getRootPanel().getId()));
        setInitialized(true);

        Statistics.stop(getClass().getName());
    }

    public ConnectionListener getConnectionListener(AccountType type) {
        return new ConnectionListener() {
            @Override
            public void onConnect(String username) {
                // Listener callbacks may arrive off the JavaFX thread, so all control changes are
                // queued onto it with runLater.
                Platform.runLater(() -> {
                    getStatusLabel(type)
                            .setText(messageSource.getMessage("status.connected.as", username));

                    if (type == AccountType.EVERNOTE) {
                        // Refills the notebook chooser and selects the notebook whose GUID is
                        // stored; if none matches it selects the first name, which makes the
                        // chooser's listener store that notebook's GUID.
                        List<Notebook> notebooks = evernoteService.getNotebooks();
                        String id = settingService.getSettingValue("evernote-notebook");
                        Notebook notebook = notebooks.stream()
                                .filter(n -> StringUtils.equals(n.getGuid(), id))
                                .findAny().orElse(null);
                        List<String> names = notebooks.stream().map(Notebook::getName).collect(Collectors.toList());

                        getNotebookBox().getItems().clear();
                        getNotebookBox().getItems().addAll(names);
                        if (notebook != null) {
                            getNotebookBox().setValue(notebook.getName());
                        } else if (!names.isEmpty()) {
                            getNotebookBox().setValue(names.get(0));
                        }
                    }
                });
            }

            @Override
            public void onDisconnect() {
            }
        };
    }

    public void showConnectDialog(AccountService service) {
        // The connect dialog is shown first, then service.open is scheduled on the executor to run
        // two seconds later on one of its threads, not the JavaFX thread.
        showDialog(stageFactory.getConnectDialog(getWindow(), service, null, null));
        taskExecutor.schedule(() -> {
            try {
                service.open();
            } catch (ConnectException e) {
                // A failed connection is only logged; the UI is not told from here.
                LOGGER.error(e.getMessage(), e);
            }
        }, 2, TimeUnit.SECONDS);
    }

    public void handleProblemsAction() {
        // The dialog is owned by the root panel's window, so this needs initialize to have set the
        // root panel and the panel to be shown in a scene.
        showDialog(stageFactory.getContactUsDialog(getRootPanel().getScene().getWindow()));
    }
}
