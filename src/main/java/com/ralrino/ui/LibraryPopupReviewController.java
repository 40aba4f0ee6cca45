/*
 * Library popup that shows review buttons for one call: video or audio by media type, chat if the
 * call has messages, and snapshots if it has snapshots. setPosition builds the button row, sizes
 * the popup to it and places it over the clicked button. Each button handler first calls
 * fireNotifyListener. Then, if a ReviewListener is set, it sends an analytics event and asks the
 * listener to open the matching view.
 */
package com.ralrino.ui;

import com.ralrino.dao.RecordType;
import com.ralrino.ui.listener.ReviewListener;

import java.util.Arrays;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.stage.Window;

import org.springframework.stereotype.Component;

@Component
public class LibraryPopupReviewController extends AbstractLibraryPopupController {

    @FXML
    private Button reviewVideoButton;

    @FXML
    private Button reviewAudioButton;

    @FXML
    private Button reviewChatButton;

    @FXML
    private Button reviewSnapButton;

    private ReviewListener listener;


    @Override
    protected int setButtonsVisible() {
        int visibleCount = 0;
        // The panel is rebuilt from scratch on each call so a reused popup does not keep buttons
        // from an earlier call; visibility is reset too, because setWindowWidth reads it.
        getButtonsPanel().getChildren().clear();
        Arrays.asList(reviewVideoButton, reviewAudioButton, reviewChatButton, reviewSnapButton).forEach(button -> button.setVisible(false));

        // The media type is a single value, so at most one of video and audio is added and the
        // count ranges from 0 to 3.
        if (getCall().getMediaType() == RecordType.Video) {
            getButtonsPanel().getChildren().add(reviewVideoButton);
            reviewVideoButton.setVisible(true);
            visibleCount++;
        }
        if (getCall().getMediaType() == RecordType.Audio) {
            getButtonsPanel().getChildren().add(reviewAudioButton);
            reviewAudioButton.setVisible(true);
            visibleCount++;
        }
        if (!getCall().getMessages().isEmpty()) {
            getButtonsPanel().getChildren().add(reviewChatButton);
            reviewChatButton.setVisible(true);
            visibleCount++;
        }
        if (!getCall().getSnapshots().isEmpty()) {
            getButtonsPanel().getChildren().add(reviewSnapButton);
            reviewSnapButton.setVisible(true);
            visibleCount++;
        }
        return visibleCount;
    }

    @Override
    protected int setWindowWidth() {
        // Adds 40 per visible button between two edge paddings: video plus chat gives 2 ×
        // BUTTON_EDGE_PADDING + 80.
        int width = BUTTON_EDGE_PADDING;
        if (reviewVideoButton.isVisible()) {
            width += 40;
        }
        if (reviewAudioButton.isVisible()) {
            width += 40;
        }

        if (reviewChatButton.isVisible()) {
            width += 40;
        }

        if (reviewSnapButton.isVisible()) {
            width += 40;
        }
        width += BUTTON_EDGE_PADDING;
        this.getPopupStage().setWidth(width);
        return width;
    }

    @Override
    public void setPosition(Window parent) {
        // Order matters: setWindowWidth reads the visibility that setButtonsVisible sets.
        int visibleCount = setButtonsVisible();
        int width = setWindowWidth();
        // Centres on the clicked button's midpoint, shifted left by half the popup width (integer
        // division) plus padding that grows with the button count. The popup's top lines up with
        // the button's top.
        parent.setX(buttonPosition.getMinX() + buttonPosition.getWidth() / 2
                - (width / 2 + (BUTTON_EDGE_PADDING + BUTTON_PADDING * (2 * visibleCount - 1))) + 7);
        parent.setY(buttonPosition.getMinY());
    }

    public void handleVideoButtonAction() {
        fireNotifyListener();
        // Analytics and opening the view happen only when a listener is set, while
        // fireNotifyListener runs regardless.
        if (listener != null) {
            licenseService.sendGoogleAnalyticsEvent("Library", "PlayClicked", "video");
            listener.media(getCall());
        }
    }

    public void handleAudioButtonAction() {
        fireNotifyListener();
        if (listener != null) {
            licenseService.sendGoogleAnalyticsEvent("Library", "PlayClicked", "audio");
            listener.media(getCall());
        }
    }

    public void handleChatButtonAction() {
        fireNotifyListener();
        if (listener != null) {
            licenseService.sendGoogleAnalyticsEvent("Library", "PlayClicked", "chat");
            listener.messages(getCall());
        }
    }

    public void handleSnapButtonAction() {
        fireNotifyListener();
        if (listener != null) {
            licenseService.sendGoogleAnalyticsEvent("Library", "PlayClicked", "snapshots");
            listener.snapshots(getCall());
        }
    }

    public ReviewListener getReviewLightActionListener() {
        return listener;
    }

    public void setReviewLightActionListener(ReviewListener listener) {
        this.listener = listener;
    }
}
