/*
 * Share popup for a call. Initialization collects the eight forward buttons and maps six media
 * checkboxes to upload types. Before positioning, setButtonsVisible shows every forward button and
 * disables media rows for content the call lacks. setWindowWidth then sizes the popup from the
 * button count. collectUploadTypes returns the upload types of the ticked boxes. Each forward
 * button handler only notifies the popup listener.
 */
package com.ralrino.ui;

import com.ralrino.dao.RecordType;
import com.ralrino.service.CallService;
import com.ralrino.service.account.UploadType;
import com.ralrino.ui.listener.ForwardListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AbstractLibraryPopupShareController extends AbstractLibraryPopupController {
    @FXML
    protected Button forwardEvernoteButton;
    @FXML
    protected Button forwardFacebookButton;
    @FXML
    protected Button forwardDropboxButton;
    @FXML
    protected Button forwardYoutubeButton;
    @FXML
    protected Button forwardDriveButton;
    @FXML
    protected Button forwardEmailButton;
    @FXML
    protected Button forwardGmailButton;
    @FXML
    protected Button forwardOneDriveButton;

    @FXML
    protected CheckBox videoBox;
    @FXML
    protected CheckBox audioBox;
    @FXML
    protected CheckBox chatBox;
    @FXML
    protected CheckBox snapBox;
    @FXML
    protected CheckBox subtitlesBox;
    @FXML
    protected CheckBox transcriptionBox;
    @FXML
    protected GridPane mediaBox;

    @FXML
    protected HBox videoHBox;
    @FXML
    protected HBox audioHBox;
    @FXML
    protected HBox chatHBox;
    @FXML
    protected HBox snapHBox;
    @FXML
    protected HBox subtitlesHBox;
    @FXML
    protected HBox transcriptionHBox;

    protected List<Button> forwardButtons;
    protected Map<CheckBox, UploadType> mediaTypes;
    /**
     * Forward listener stored for subclasses, reached through getForwardActionListener and
     * setForwardActionListener.
     */
    protected ForwardListener listener;
    @Autowired
    private CallService callService;

    public ForwardListener getForwardActionListener() {
        return listener;
    }

    public void setForwardActionListener(ForwardListener listener) {
        this.listener = listener;
    }

    /**
     * Buttons are keyed by permission name in a HashMap and copied into forwardButtons in that
     * map's iteration order, not in insertion order. The keys are not read again in this method.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        forwardButtons = new ArrayList<>();
        HashMap<String, Button> allButtons = new HashMap<>();
        allButtons.put("canShareEvernote", forwardEvernoteButton);
        allButtons.put("canSaveFacebook", forwardFacebookButton);
        allButtons.put("canSaveDropbox", forwardDropboxButton);
        allButtons.put("canSaveYouTube", forwardYoutubeButton);
        allButtons.put("canSaveGoogleDrive", forwardDriveButton);
        allButtons.put("canSendEmail", forwardEmailButton);
        allButtons.put("canSaveGmail", forwardGmailButton);
        allButtons.put("canSaveOneDrive", forwardOneDriveButton);
        allButtons.forEach((permission, button) -> forwardButtons.add(button));

        // Each media checkbox maps to the upload type that collectUploadTypes reports when the box
        // is ticked.
        mediaTypes = new HashMap<>();
        mediaTypes.put(videoBox, UploadType.VIDEO);
        mediaTypes.put(audioBox, UploadType.AUDIO);
        mediaTypes.put(chatBox, UploadType.TEXT);
        mediaTypes.put(snapBox, UploadType.SNAPSHOT);
        mediaTypes.put(subtitlesBox, UploadType.SUBTITLES);
        mediaTypes.put(transcriptionBox, UploadType.TRANSCRIPTION);
    }

    /**
     * Needs a call to be set, and its messages, snapshots and transcription must be non-null
     * collections. A video call enables the audio row and an audio call disables the video row.
     * Chat, snapshot and transcription rows are disabled when their content is empty, and the
     * subtitles row when subtitles are null. All forward buttons are made visible, so the list
     * size is returned.
     */
    @Override
    protected int setButtonsVisible() {
        forwardButtons.forEach(btn -> btn.setVisible(true));
        if (getCall().getMediaType() == RecordType.Video) {
            audioHBox.setDisable(false);
        }
        if (getCall().getMediaType() == RecordType.Audio) {
            videoHBox.setDisable(true);
        }
        if (getCall().getMessages().isEmpty()) {
            chatHBox.setDisable(true);
        }
        if (getCall().getSnapshots().isEmpty()) {
            snapHBox.setDisable(true);
        }
        if (getCall().getSubtitles() == null) {
            subtitlesHBox.setDisable(true);
        }
        if (getCall().getTranscription().isEmpty()) {
            transcriptionHBox.setDisable(true);
        }
        return forwardButtons.size();
    }

    /**
     * Width is two edge paddings plus the first button plus button-and-gap for each further
     * button. Eight buttons give 25 + 30 + 7 * 35 + 25 = 325, and an empty list gives 50. The
     * popup stage must be set, as the width is applied to it.
     */
    @Override
    protected int setWindowWidth() {
        int width = BUTTON_EDGE_PADDING;
        for (int i = 0; i < forwardButtons.size(); i++) {
            if (i == 0) {
                width += BUTTON_WIDTH;
            } else {
                width += BUTTON_WIDTH + BUTTON_PADDING;
            }
        }
        width += BUTTON_EDGE_PADDING;
        getPopupStage().setWidth(width);
        return width;
    }

    /**
     * Order follows the HashMap's key iteration, not the checkbox layout. The list is empty when
     * no box is ticked.
     */
    protected List<UploadType> collectUploadTypes() {
        List<UploadType> result = new ArrayList<>();
        mediaTypes.keySet().forEach(box -> {
            if (box.isSelected()) {
                result.add(mediaTypes.get(box));
            }
        });
        return result;
    }

    /**
     * Each forward handler only notifies the popup listener; it does not touch the forward
     * listener or the upload types.
     */
    public void handleEvernoteButtonAction() {
        fireNotifyListener();
    }

    public void handleFacebookButtonAction() {
        fireNotifyListener();
    }

    public void handleDropboxButtonAction() {
        fireNotifyListener();
    }

    public void handleYoutubeButtonAction() {
        fireNotifyListener();
    }

    public void handleDriveButtonAction() {
        fireNotifyListener();
    }

    public void handleEmailButtonAction() {
        fireNotifyListener();
    }

    public void handleGmailButtonAction() {
        fireNotifyListener();
    }

    public void handleOneDriveButtonAction() {
        fireNotifyListener();
    }
}
