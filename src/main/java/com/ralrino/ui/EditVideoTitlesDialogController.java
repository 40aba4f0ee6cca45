/*
 * Drives a dialog where the user writes rich-text titles over a still video frame and saves them
 * as an overlay image. setVideoFrameView must run before saving. It fixes the preview scale ratio
 * (800 divided by the frame width), moves the editor's web view into a dashed, resizable box over
 * the frame, and keeps that web view sized to the box. The mode radio group chooses overlay,
 * insert or stand-alone, and each choice shows or hides the duration and opacity controls. Saving
 * renders an off-screen full-size copy of the text, hands the image path, mode, duration and box
 * position in frame pixels to the TitlesSaveListener, then closes.
 */
package com.ralrino.ui;

import com.google.api.client.util.ArrayMap;
import com.ralrino.SystemOS;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.media.editor.tool.OverlayImageGenerator;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.ui.helper.PaneResizer;
import com.ralrino.ui.listener.TitlesSaveListener;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.ToolBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.HTMLEditor;
import javafx.scene.web.WebView;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditVideoTitlesDialogController extends AbstractController implements Initializable {

    /**
     * Fallback returned by getDuration when the duration field is empty; it is also the field's
     * initial text.
     */
    private final int DEFAULT_DURATION = 5;

    public static final String TEXT_MODE_OVERLAY = "OVERLAY";
    public static final String TEXT_MODE_STAND_ALONE = "STAND_ALONE";
    public static final String TEXT_MODE_INSERT = "INSERT";
    private static final String BUTTON_ID_OVERLAY = "overlayButton";
    private static final String BUTTON_ID_STAND_ALONE = "standAloneButton";
    private static final String BUTTON_ID_INSERT = "insertButton";
    public VBox container;
    /**
     * Preview pixels per frame pixel. It stays 1 until setVideoFrameView divides 800 by the frame
     * width, and every conversion from preview to frame coordinates divides by it.
     */
    private double ratio = 1;

    @FXML
    public HBox durationBox;

    @FXML
    public TextField duration;

    @FXML
    public Slider transparency;

    @FXML
    public HBox opacityBox;

    @FXML
    public ImageView videoFrameView;

    @FXML
    public Pane previewPane;

    @FXML
    public Pane stretchableBorder;

    @FXML
    public Pane videoFrameViewWrapper;

    @FXML
    public Pane transparencyBlock;

    private WebView textInput;

    @Autowired
    private OverlayImageGenerator overlayImageGenerator;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ButtonFactory buttonFactory;

    private static final Logger LOGGER = Logger.getLogger(EditVideoTitlesDialogController.class);


    /**
     * Maps radio button ids to the mode strings passed to the listener; filled in initialize and
     * read by getMode.
     */
    private ArrayMap<String,String> idToModeMap = new ArrayMap<>();

    @FXML
    public RadioButton overlayButton;

    @FXML
    public RadioButton standAloneButton;

    @FXML
    public RadioButton insertButton;


    @FXML
    private ToolBar headerBar;

    @FXML
    private HTMLEditor titlesEditor;

    @FXML
    private Button saveButton;

    @FXML
    private ToggleGroup mode;
    /**
     * Receives the saved overlay; while it is null the save button does nothing.
     */
    private TitlesSaveListener listener;


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        setDraggable(headerBar);
        if (saveButton != null) {
            toUpperCase(saveButton);
        }

        // Every radio button in the mode group needs an entry here, because getMode looks up the
        // selected button's id and the toggle listener calls equals on the result.
        idToModeMap.add(BUTTON_ID_OVERLAY, TEXT_MODE_OVERLAY);
        idToModeMap.add(BUTTON_ID_INSERT, TEXT_MODE_INSERT);
        idToModeMap.add(BUTTON_ID_STAND_ALONE, TEXT_MODE_STAND_ALONE);

        // The starting layout shows opacity and hides duration, the same layout the toggle
        // listener produces for overlay mode; managed is switched together with visible so hidden
        // boxes give up their space.
        durationBox.setManaged(false);
        durationBox.setVisible(false);
        opacityBox.setManaged(true);
        opacityBox.setVisible(true);

        mode.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            String currentMode = getMode();
            durationBox.setVisible(currentMode.equals(TEXT_MODE_INSERT));
            durationBox.setManaged(currentMode.equals(TEXT_MODE_INSERT));
            opacityBox.setVisible(currentMode.equals(TEXT_MODE_OVERLAY));
            opacityBox.setManaged(currentMode.equals(TEXT_MODE_OVERLAY));
            videoFrameView.setVisible(currentMode.equals(TEXT_MODE_OVERLAY));
            // Every mode change resets transparency to 0, which getOpacity turns into opacity 1.0.
            transparency.setValue(0);
        });

        // Live preview: the text block's opacity follows the slider through getOpacity.
        transparency.valueProperty().addListener(observable -> {
            transparencyBlock.setOpacity(getOpacity());
        });

        duration.setText(String.valueOf(DEFAULT_DURATION));
        // An edit is undone by restoring the old text unless the new text is all digits and at
        // most two characters long. The field therefore holds 0 to 99 or is empty, and empty later
        // means DEFAULT_DURATION.
        duration.textProperty().addListener((observable, oldValue, newValue) -> {
            Pattern p = Pattern.compile("^[0-9]*$");
            Matcher m = p.matcher(newValue);
            if (!m.matches() || newValue.length() > 2) {
                ((StringProperty) observable).setValue(oldValue);
            }
        });

        // On macOS the dialog gets a fixed preferred height of 770.
        if (SystemOS.isMac()) {
            container.setPrefHeight(770);
        }
    }

    public void handleCloseButtonAction() {
        close();
    }

    public void handleSaveButtonAction() {
        // Without a listener there is nothing to report, so the click is ignored and the dialog
        // stays open.
        if (getListener() != null) {
            // we virtually scale this web view to ultimate image size
            WebView clonedWebView = new WebView();
            clonedWebView.getEngine().loadContent(titlesEditor.getHtmlText());
            // Dividing by ratio gives frame pixels: with a 1600 pixel frame the ratio is 0.5, so a
            // 400 by 160 text box renders as 800 by 320.
            clonedWebView.setPrefWidth(textInput.getPrefWidth() / ratio);
            clonedWebView.setPrefHeight(textInput.getPrefHeight() / ratio);
            // The copy is placed far outside the visible area but still inside previewPane, so it
            // gets laid out and rendered without being seen.
            int POSITION_OUTSIDE_SCREEN = 10000;
            clonedWebView.setLayoutY(POSITION_OUTSIDE_SCREEN);
            clonedWebView.setLayoutX(POSITION_OUTSIDE_SCREEN);
            previewPane.getChildren().add(clonedWebView);

            // A height change shows the copy has been laid out. The 200 ms delay gives the loaded
            // HTML time to render, and runLater moves the snapshot onto the FX thread.
            clonedWebView.heightProperty().addListener(observable -> {
                        setTimeout(() -> {
                            Platform.runLater(() -> {
                                try {
                                    // Opacity is read from the slider at this moment; getX and
                                    // getY convert the box position to frame pixels.
                                    String overlayImagePath = overlayImageGenerator.generate(clonedWebView, getOpacity(), 1);
                                    getListener().onSave(overlayImagePath, getMode(),
                                            getDuration(), new Point(getX(), getY()));
                                } catch (Exception e) {
                                    LOGGER.error(e.getMessage(), e);
                                    showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("editor.error.saving"),
                                            buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
                                    // On failure the error dialog is shown and this dialog stays
                                    // open, so the user can retry.
                                    return;
                                }
                                close();
                            });
                        }, 200);

                    }
            );
        }
    }

    public void handleCancelButtonAction() {
        close();
    }

    public TitlesSaveListener getListener() {
        return listener;
    }

    public void setListener(TitlesSaveListener listener) {
        this.listener = listener;
    }

    public void setVideoFrameView(Image image) {
        videoFrameView.setImage(image);
        final int VIDEO_PREVIEW_WIDTH = 800;
        videoFrameView.setFitWidth(VIDEO_PREVIEW_WIDTH);
        videoFrameView.setPreserveRatio(true);
        // For example, a 1920 pixel wide frame gives a ratio of 800 / 1920 ≈ 0.417. The editor's
        // web view is zoomed by the same factor so the text looks as it will on the full frame.
        ratio = VIDEO_PREVIEW_WIDTH / image.getWidth();
        // The HTMLEditor's internal grid and web view are found by style class. The web view is
        // then moved into transparencyBlock so the slider's opacity applies to it.
        GridPane grid = (GridPane) titlesEditor.lookup(".grid");
        videoFrameViewWrapper.setStyle("-fx-background-color: #000000");
        textInput = (WebView) titlesEditor.lookup(".web-view");
        textInput.setZoom(ratio);
        grid.setPrefWidth(image.getWidth());
        transparencyBlock.getChildren().add(textInput);
        transparencyBlock.setStyle("-fx-background-color:black; ");
        stretchableBorder.setStyle("-fx-background-color: #000000");
        stretchableBorder.setStyle("-fx-border-color:green; " +
                "-fx-border-width: 1; " +
                "-fx-border-style: dashed;");
        // The dashed box is made resizable inside the frame wrapper; its size changes reach
        // locateEditorInput through the listeners below.
        PaneResizer.makeResizable(stretchableBorder, videoFrameViewWrapper);

        // Runs now and on every width or height change, so the text input and its black backing
        // always match the box.
        locateEditorInput();
        stretchableBorder.prefHeightProperty().addListener(observable -> {
            locateEditorInput();
        });
        stretchableBorder.prefWidthProperty().addListener(observable -> {
            locateEditorInput();
        });

        // Whenever previewPane's height changes, the box is reset to 460 by 185 scaled by ratio
        // and centred horizontally. It is also centred vertically, corrected by half the frame's
        // layout offset minus half the wrapper's.
        previewPane.heightProperty().addListener(observable -> {
            stretchableBorder.setPrefWidth(460 * ratio);
            stretchableBorder.setPrefHeight(185 * ratio);
            stretchableBorder.setLayoutX((previewPane.getWidth() - stretchableBorder.getPrefWidth()) / 2);
            double halfWrapperY = videoFrameViewWrapper.getLayoutY() / 2;
            double halfFrameY = videoFrameView.getLayoutY() / 2;
            stretchableBorder.setLayoutY((previewPane.getHeight() - stretchableBorder.getPrefHeight()) / 2 + halfFrameY - halfWrapperY);
        });
    }

    private void locateEditorInput() {
        // Two pixels less than the box in each direction, so the input and its backing sit inside
        // the box's 1 pixel dashed border.
        textInput.setPrefWidth(stretchableBorder.getPrefWidth() - 2);
        textInput.setPrefHeight(stretchableBorder.getPrefHeight() - 2);
        transparencyBlock.setPrefWidth(stretchableBorder.getPrefWidth() - 2);
        transparencyBlock.setPrefHeight(stretchableBorder.getPrefHeight() - 2);
    }

    private String getMode() {
        String id = ((RadioButton) mode.getSelectedToggle()).getId();
        return idToModeMap.get(id);
    }

    private int getX()
    {
        // Converts preview pixels to frame pixels, truncated: a layoutX of 200 with a ratio of 0.5
        // gives 400.
        return (int) (stretchableBorder.getLayoutX() / ratio);

    }

    private int getY()
    {
        return (int) (stretchableBorder.getLayoutY() / ratio);

    }

    private Integer getDuration()
    {
        // Empty text falls back to DEFAULT_DURATION; the text filter ensures any other text parses
        // as 0 to 99.
        return duration.getText().length() > 0 ? Integer.valueOf(duration.getText()) : DEFAULT_DURATION;
    }

    private float getOpacity()
    {
        // The slider value is a transparency percentage: 30 gives (100 - 30) / 100 = 0.7.
        return (float) (100 - transparency.getValue()) / 100;
    }
}
