/*
 * Runs the share popup where the user picks one or more destination accounts with forward buttons
 * and the media kinds to upload with checkboxes, then sends. A chosen destination is marked only
 * by the "selected" style class on its button, and the send button is turned off only by the
 * "disabled" style class. Each click refreshes which checkboxes are enabled and checked, and then
 * whether send is allowed. The account-to-button and media-to-checkbox maps are built lazily and
 * cleared in afterShow, so they are rebuilt on each show.
 */
package com.ralrino.ui;

import com.ralrino.service.UploadService;
import com.ralrino.service.account.AccountServiceResolver;
import com.ralrino.service.account.AccountType;
import com.ralrino.service.account.GmailService;
import com.ralrino.service.account.UploadType;
import com.ralrino.service.security.AccessCheckerObserver;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class LibraryPopupShareSendController extends AbstractLibraryPopupShareController {
    private static final Logger LOGGER = Logger.getLogger(LibraryPopupShareSendController.class);
    public static final int BUTTON_WIDTH = 63;
    public static final String DISABLED_CLASS = "disabled";
    public static final String SELECTED_CLASS = "selected";
    @FXML
    private HBox doubleDownCorner;
    @FXML
    private HBox upperCorner;
    @FXML
    private VBox popupPanel;
    @FXML
    private HBox downCorner;
    @Autowired
    private UploadService uploadService;

    @Autowired
    private AccountServiceResolver serviceResolver;
    @Autowired
    protected GmailService gmailService;
    @Autowired
    private AccessCheckerObserver accessCheckerObserver;
    @Autowired
    private StageFactory stageFactory;
    @FXML
    private Button sendButton;

    @Value("${subtitles.enabled}")
    private boolean isSubtitlesEnabled;

    private Map<UploadType, CheckBox> uploadBoxes;
    private Map<AccountType, Button> sourceBoxes;
    /**
     * Decides whether the popup hangs below the button (upper corner shown) or sits above it
     * (lower corner shown), and which branch setPosition takes.
     */
    private boolean hasUpperCorner;
    private boolean multiSelect;
    private boolean isNeedToInset;

    public boolean getUpperCorner() {
        return hasUpperCorner;
    }

    public void setUpperCorner(boolean hasUpperCorner) {
        this.hasUpperCorner = hasUpperCorner;
        // The inset flag follows the corner flag; in setPosition it picks between the two vertical
        // placements of the below-button case.
        this.isNeedToInset = hasUpperCorner;

        // The panel is never narrower than 400, even when few buttons give a smaller computed
        // width.
        popupPanel.setMinWidth(Math.max(400, getWindowWidth()));
        upperCorner.setVisible(this.hasUpperCorner);
        downCorner.setVisible(!this.hasUpperCorner);
        doubleDownCorner.setVisible(this.hasUpperCorner);
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    @Override
    protected int setWindowWidth() {
        int width = getWindowWidth();

        getPopupStage().setWidth(width);

        return width;
    }

    // Side paddings plus the width of each forward button and its spacing
    private int getWindowWidth() {
        // With n counted buttons the width is 2 * BUTTON_EDGE_PADDING + n * 63 + (n - 1) *
        // BUTTON_PADDING; with 5 buttons that is 2 edges + 315 + 4 paddings.
        int width = BUTTON_EDGE_PADDING;
        int size = forwardButtons.size();

        // A count of 6 or 8 is cut by one before measuring, so 6 and 5 buttons give the same
        // width.
        if (
                size == 6
                || size == 8) {
            size--;
        }

        for (int i = 0; i < size; i++) {
            if (i == 0) {
                width += BUTTON_WIDTH;
            } else {
                width += BUTTON_WIDTH + BUTTON_PADDING;
            }
        }
        width += BUTTON_EDGE_PADDING;
        return width;
    }

    @Override
    public void setPosition(Window parent) {
        if (hasUpperCorner) {
            setButtonsVisible();
            int width = setWindowWidth();

            // Centres the window on the clicked button, then moves it 21 further left; width / 2
            // is integer division, so an odd width loses half a pixel.
            parent.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2.0 - width / 2 - 21.0);
            if (!isNeedToInset) {
                // Places the popup just under the button, overlapping its bottom edge by 20.
                parent.setY(buttonPosition.getMinY() + buttonPosition.getHeight() - 20.0);
            } else {
                parent.setY(buttonPosition.getMinY());
            }
        } else {
            setButtonsVisible();
            int width = setWindowWidth();

            parent.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2.0 - width / 2 - 21.0);
            // Raises the popup so its bottom edge overlaps the button's top by 20; this needs the
            // window height to be known already.
            parent.setY(buttonPosition.getMinY() - (parent.getHeight() - 20.0));
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        toUpperCase(sendButton);

        // Send starts styled as disabled, because no destination or media is chosen yet.
        disableSendButton(true);
        // Binding managed to visible makes a hidden corner take no layout space, so only the shown
        // corner affects the panel height.
        upperCorner.managedProperty().bind(upperCorner.visibleProperty());
        downCorner.managedProperty().bind(downCorner.visibleProperty());
        doubleDownCorner.managedProperty().bind(doubleDownCorner.visibleProperty());

        if (!this.isSubtitlesEnabled) {
            subtitlesHBox.setVisible(false);
        }

        // Checking subtitles without the subtitle permission opens the upgrade dialog; the
        // listener does not uncheck the box.
        subtitlesBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                if (!accessCheckerObserver.isGranted("canGenerateSubtitles").getValue()) {
                    showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
                }
            }
        });
    }

    @Override
    protected int setButtonsVisible() {
        // Buttons whose visibility is bound are skipped, because setting a bound property throws;
        // this matters for the email and Gmail buttons after the first call binds them.
        forwardButtons.stream().filter(btn -> !btn.visibleProperty().isBound()).forEach(btn -> btn.setVisible(true));

        // Email and Gmail are never shown together: Gmail appears only while the Gmail service is
        // connected, and plain email only while it is not.
        forwardEmailButton.visibleProperty().bind(gmailService.connectedProperty().not());
        forwardEmailButton.managedProperty().bind(forwardEmailButton.visibleProperty());
        forwardGmailButton.visibleProperty().bind(gmailService.connectedProperty());
        forwardGmailButton.managedProperty().bind(forwardGmailButton.visibleProperty());

        updateMediaTypes();

        // Returns the size of the whole button list, including buttons hidden by the bindings
        // above.
        return forwardButtons.size();
    }

    private void unSelectButton(Button btn) {
        btn.getStyleClass().remove(SELECTED_CLASS);
    }

    private void selectButton(Button btn) {
        // In multi-select a click toggles the button. In single-select every button is cleared
        // first, so a second click on the same button keeps it selected.
        if (this.multiSelect) {
            if (isSelectedButton(btn)) {
                btn.getStyleClass().remove(SELECTED_CLASS);
            } else {
                btn.getStyleClass().add(SELECTED_CLASS);
            }
        } else {
            forwardButtons.forEach(this::unSelectButton);
            btn.getStyleClass().add(SELECTED_CLASS);
        }

        // The order matters: boxes are enabled by available uploads first, then narrowed by the
        // chosen accounts, and send is checked last against the resulting checks.
        updateMediaTypes();
        updateMediaTypesSelection();

        enableSendButton();
    }

    private boolean isSelectedButton(Button btn) {
        return btn.getStyleClass().contains(SELECTED_CLASS);
    }

    private void updateMediaTypes() {
        // A media box is disabled when the current calls have no upload of that kind, and any
        // disabled box is then unchecked so it cannot count toward sending.
        getUploadBoxes().keySet().forEach(uploadType -> {
            getUploadBoxes().get(uploadType).setDisable(!uploadService.hasUpload(getCalls(), uploadType));
        });

        getUploadBoxes().values().stream()
                .filter(Node::isDisabled)
                .forEach(box -> box.setSelected(false));
    }

    private void updateMediaTypesSelection() {
        List<AccountType> types = getSelectedTypes();
        // With no destination chosen, every media box is cleared and the enable state from
        // updateMediaTypes is kept.
        if (types.isEmpty()) {
            getUploadBoxes().values().forEach(box -> box.setSelected(false));
            return;
        }

        // A single destination starts from a clean slate, while with several destinations earlier
        // checks stay and defaults are added on top.
        if (types.size() == 1) {
            getUploadBoxes().values().forEach(box -> box.setSelected(false));
        }

        Map<UploadType, Boolean> supported = new HashMap<>();
        Map<UploadType, Boolean> hasUploads = new HashMap<>();
        for (UploadType uploadType : getUploadBoxes().keySet()) {
            supported.put(uploadType, false);
            hasUploads.put(uploadType, uploadService.hasUpload(getCalls(), uploadType));
            for (AccountType type : types) {
                // A media kind counts as supported when any one chosen account's service supports
                // it; the inner loop stops at the first match.
                if (serviceResolver.getService(type).supports(uploadType)) {
                    supported.put(uploadType, true);
                    break;
                }
            }
        }

        for (UploadType uploadType : supported.keySet()) {
            if (!supported.get(uploadType)) {
                getUploadBox(uploadType).setDisable(true);
            } else {
                // A supported kind is still disabled when the calls hold no upload of it.
                getUploadBox(uploadType).setDisable(!hasUploads.get(uploadType));
            }
        }

        for (AccountType type : types) {
            // Each chosen account's configured default uploads are checked, except those disabled
            // above.
            for (UploadType uploadType : settingService.getUploads(type, new ArrayList<>())) {
                getUploadBox(uploadType).setSelected(!getUploadBox(uploadType).isDisabled());
            }
        }

    }

    private void enableSendButton() {
        if (hasSelectedAccountTypes()) {
            if (hasCheckedMedia()) {
                disableSendButton(false);
            } else {
                disableSendButton(true);
            }
        } else {
            disableSendButton(true);
        }
    }

    private boolean hasCheckedMedia() {
        return getUploadBoxes().values().stream()
                .filter(CheckBox::isSelected)
                .count() > 0
        ;
    }

    private boolean hasSelectedAccountTypes() {
        return getSourceBoxes().values().stream()
                .filter(this::isSelectedButton)
                .count() > 0
        ;
    }

    private void disableSendButton(boolean disable) {
        if (disable) {
            // Guarded so the class is added at most once, because a single remove takes out only
            // one occurrence.
            if (!sendButton.getStyleClass().contains(DISABLED_CLASS)) {
                sendButton.getStyleClass().add(DISABLED_CLASS);
            }
        } else {
            sendButton.getStyleClass().remove(DISABLED_CLASS);
        }
    }

    @Override
    public void handleEvernoteButtonAction() {
        // Every handler below follows this pattern: with the named permission the button is
        // selected, and without it the upgrade dialog opens and the selection stays as it was.
        if (accessCheckerObserver.isGranted("canShareEvernote").getValue()) {
            selectButton(forwardEvernoteButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleFacebookButtonAction() {
        if (accessCheckerObserver.isGranted("canSaveFacebook").getValue()) {
            selectButton(forwardFacebookButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleDropboxButtonAction() {
        if (accessCheckerObserver.isGranted("canSaveDropbox").getValue()) {
            selectButton(forwardDropboxButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleYoutubeButtonAction() {
        if (accessCheckerObserver.isGranted("canSaveYouTube").getValue()) {
            selectButton(forwardYoutubeButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleDriveButtonAction() {
        if (accessCheckerObserver.isGranted("canSaveGoogleDrive").getValue()) {
            selectButton(forwardDriveButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleEmailButtonAction() {
        if (accessCheckerObserver.isGranted("canSendEmail").getValue()) {
            selectButton(forwardEmailButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleGmailButtonAction() {
        if (accessCheckerObserver.isGranted("canSaveGmail").getValue()) {
            selectButton(forwardGmailButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    @Override
    public void handleOneDriveButtonAction() {
        if (accessCheckerObserver.isGranted("canSaveOneDrive").getValue()) {
            selectButton(forwardOneDriveButton);
        } else {
            showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
        }
    }

    public void handleSendButtonAction() {
        // Send is blocked only by the style class, so this check stops clicks on a send button
        // that merely looks disabled.
        if (sendButton.getStyleClass().contains(DISABLED_CLASS)) {
            return;
        }

        fireNotifyListener();
        // Makes one forward call per chosen account, in the source map's order, and gathers the
        // upload types again for each call.
        getSelectedTypes().forEach(type -> getForwardActionListener().forward(type, getCalls(), collectUploadTypes()));
    }

    private List<AccountType> getSelectedTypes() {
        List<AccountType> result = new ArrayList<>();
        for (AccountType type : getSourceBoxes().keySet()) {
            if (isSelectedButton(getSourceBoxes().get(type))) {
                result.add(type);
            }
        }
        return result;
    }

    public Map<UploadType, CheckBox> getUploadBoxes() {
        if (uploadBoxes == null) {
            // The map is assigned before the loop, so the getUploadBox calls below see a non-null
            // map and do not recurse back into building it; insertion order follows UploadType
            // declaration order.
            uploadBoxes = new LinkedHashMap<>();

            for (UploadType type : UploadType.values()) {
                getUploadBox(type);
            }
        }
        return uploadBoxes;
    }

    public CheckBox getUploadBox(UploadType type) {
        // When subtitles are off, no box is stored for SUBTITLES, so this lookup returns null for
        // that type.
        if (!getUploadBoxes().containsKey(type)) {

            CheckBox box = null;
            switch (type) {
                case AUDIO:
                    box = audioBox;
                    break;
                case VIDEO:
                    box = videoBox;
                    break;
                case SNAPSHOT:
                    box = snapBox;
                    break;
                case TEXT:
                    box = chatBox;
                    break;
                case SUBTITLES:
                    if (this.isSubtitlesEnabled) {
                        box = subtitlesBox;
                    }
                    break;
                case TRANSCRIPTION:
                    box = transcriptionBox;
                    break;
            }

            if (box != null) {
                // Any change to a stored box re-evaluates whether send is allowed.
                box.selectedProperty().addListener((observable, oldValue, newValue) -> enableSendButton());

                uploadBoxes.put(type, box);
            }
        }
        return uploadBoxes.get(type);
    }

    public Map<AccountType, Button> getSourceBoxes() {
        if (sourceBoxes == null) {
            // The insertion order here sets the order of getSelectedTypes and so the order of
            // forward calls.
            sourceBoxes = new LinkedHashMap<>();
            sourceBoxes.put(AccountType.EVERNOTE, forwardEvernoteButton);
            sourceBoxes.put(AccountType.FACEBOOK, forwardFacebookButton);
            sourceBoxes.put(AccountType.DROPBOX, forwardDropboxButton);
            sourceBoxes.put(AccountType.YOUTUBE, forwardYoutubeButton);
            sourceBoxes.put(AccountType.DRIVE, forwardDriveButton);
            sourceBoxes.put(AccountType.EMAIL, forwardEmailButton);
            sourceBoxes.put(AccountType.GMAIL, forwardGmailButton);
            sourceBoxes.put(AccountType.ONEDRIVE, forwardOneDriveButton);
        }
        return sourceBoxes;
    }

    @Override
    protected void afterShow() {
        // Clearing both maps makes them rebuild from the current button and checkbox fields before
        // the media boxes are refreshed for the calls now shown.
        uploadBoxes = null;
        sourceBoxes = null;
        updateMediaTypes();
    }
}
