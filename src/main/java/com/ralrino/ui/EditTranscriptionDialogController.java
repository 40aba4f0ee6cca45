/*
 * Backs a dialog where the user edits a call's transcription in an HTML editor. The caller hands
 * in the call with setCall, which loads its text with newlines shown as line breaks and clears the
 * change flag. Saving turns the editor HTML back into newline text and stores it on the call
 * through the call service. When the text differs and subtitles already exist for the call's file,
 * it asks whether to regenerate them from a tag-free copy of the text. isChanged then reports
 * whether that regeneration returned true.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.service.CallService;
import com.ralrino.service.subtitles.SubtitlesService;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditTranscriptionDialogController extends AbstractController implements Initializable {

    @FXML
    private Button saveButton;

    @FXML
    private ToolBar headerBar;

    @FXML
    private HTMLEditor transcribeArea;

    @FXML
    private Label appName;

    @Autowired
    private CallService callService;

    @Autowired
    private SubtitlesService subtitlesService;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ButtonFactory buttonFactory;

    private Call call;

    /**
     * Only subtitle regeneration on the save path sets this, and setCall clears it, so it does not
     * simply mean the transcription was edited.
     */
    private boolean isChanged = false;

    private static final Logger LOGGER = Logger.getLogger(EditTranscriptionDialogController.class);

    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        toUpperCase(saveButton);
        toUpperCase(appName);
        // Finds the editor's inner web view by type selector and lets it grow both ways, so the
        // editing area fills the grid cell.
        final WebView webView = (WebView) transcribeArea.lookup("WebView");
        GridPane.setHgrow(webView, Priority.ALWAYS);
        GridPane.setVgrow(webView, Priority.ALWAYS);
    }


    public void handleCloseButtonAction() {
        close();
    }

    public void handleSaveButtonAction() throws SQLException {
        licenseService.sendGoogleAnalyticsEvent("Library", "TranscribeEditorSaved", licenseService.getLicense().getId());
        String transcription = transcribeArea.getHtmlText();
        // Only this exact wrapper is stripped; any other wrapper markup from the editor stays in
        // the stored transcription.
        transcription = transcription.replace("<html dir=\"ltr\"><head></head><body contenteditable=\"true\">", "");
        transcription = transcription.replace("</body></html>", "");
        transcription = transcription.replaceAll("<br>", "\n");
        // Must run before setTranscription overwrites the old value; for example, stored "a\nb"
        // and edited "a\nb" give false, so no regenerate prompt appears.
        Boolean hasChanged = !transcription.equals(call.getTranscription());
        call.setTranscription(transcription);
        callService.saveOrUpdate(call);
        //code to remove html tags
        String text = transcribeArea.getHtmlText();
        text = text.replaceAll("<br>", "\n");
        text = text.replaceAll("&gt;", ">");
        // Removes remaining tags, so "<b>hi</b>" becomes "hi", giving plain text for the
        // subtitles.
        text = text.replaceAll("(?s)<[^>]*>(\\\\s*<[^>]*>)*","");
        // This copy is needed because text is reassigned above, and a lambda may capture only an
        // effectively final variable.
        String finalText = text;
        //check if subtitles exists for the call
        if (subtitlesService.hasSubtitlesBeenProcessed(call.getFile()) && hasChanged) {
            //show regenerate subtitles dialog.
            showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("dialog.subtitles.regenerate"),
                    null, null, null, null, (event) -> handleCloseButtonAction(), new Button[] {
                            buttonFactory.getButton(messageSource.getMessage("button.ok"), true, (event) -> {
                                close();
                                try {
                                    // If regeneration throws, the flag keeps its earlier value.
                                    isChanged = subtitlesService.regenerateSubtitles(finalText, call.getId());
                                } catch (Exception e) {
                                    LOGGER.error(e.getMessage());
                                    close();
                                }
                            }),
                            buttonFactory.getButton(messageSource.getMessage("button.cancel"), false, (event) ->
                                    close())}));
        } else {
            close();
        }
    }

    public void handleCancelButtonAction() {
        close();
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        // Cleared first so a flag from a previously edited call doesn't carry over.
        isChanged = false;
        this.call = call;
        if (call != null) {
            // Newlines become line breaks for display, the reverse of the save path's step that
            // turns <br> into newlines.
            transcribeArea.setHtmlText(StringUtils.replace(call.getTranscription(), "\n", "<br/>"));
        }
    }

    public boolean isChanged() {
        return isChanged;
    }
}
