/*
 * Drives the small floating recorder popup. initialize binds the status label, the layout and the
 * pause/snap enablement to the recorder and to access checks. setOnMouseClick writes the window's
 * screen position into two settings, and setPosition reads them back to place the stage, falling
 * back to the bottom-right corner of the first screen. The record action checks that an audio
 * mixer exists before handing over to the base class.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.record.Recorder;
import com.ralrino.service.security.AccessCheckerObserver;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PopupWindowController extends RecorderController implements Initializable {
    @FXML
    private Pane rootPane;
    @FXML
    private Button minimizeButton;
    @FXML
    private VBox popupPanel;
    @FXML
    private HBox buttonsBox;
    @FXML
    private Label statusLabel;
    @FXML
    private HBox headerBar;
    @FXML
    private Button pauseButton;
    @FXML
    private Button snapButton;

    @Autowired
    private Recorder recorder;
    @Autowired
    private AccessCheckerObserver accessCheckerObserver;
    @Autowired
    private MainController mainController;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private ButtonFactory buttonFactory;
    @Autowired
    private LocaleMessageSource messageSource;

    private final static Logger LOGGER = Logger.getLogger(PopupWindowController.class);


    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        setDraggable(headerBar);
        setDraggable(popupPanel);

        // The status label shows only while recording has started, and binding managed to visible
        // frees its layout space when it is hidden.
        statusLabel.visibleProperty().bind(recorder.startedProperty());
        statusLabel.managedProperty().bind(statusLabel.visibleProperty());

        statusLabel.setText(recorder.statusMessageProperty().getValue());
        // Runs the update through Platform.runLater so the label is only changed on the FX
        // application thread, whichever thread changes the status property.
        recorder.statusMessageProperty().addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> {
                    statusLabel.setText(newValue);
                })
        );

        popupPanel.setLayoutX(20);
        popupPanel.setLayoutY(20);
        // The root pane takes its preferred size from the popup panel, so the window is sized by
        // the panel's content.
        rootPane.prefHeightProperty().bind(popupPanel.prefHeightProperty());
        rootPane.prefWidthProperty().bind(popupPanel.prefWidthProperty());
        // Pins the minimize button to the header's right edge. For example, with the panel at
        // x=20, a 300-wide header and a 24-wide button, x = 20 + 300 - 24 - 5 = 291.
        minimizeButton.layoutXProperty().bind(popupPanel.layoutXProperty()
                .add(headerBar.widthProperty())
                .subtract(minimizeButton.widthProperty())
                .subtract(5));
        // Wraps the current layoutY (20) in a fresh property, so later moves of popupPanel do not
        // move the button; y = 20 - buttonHeight/2 + 5, which lets it overlap the panel's top
        // edge.
        minimizeButton.layoutYProperty().bind(new SimpleDoubleProperty(popupPanel.getLayoutY())
                .subtract(minimizeButton.heightProperty().divide(2)).add(5));

        pauseButton.disableProperty().bind(accessCheckerObserver.isGranted("canPauseRecording").not());
        // Snapping needs both the permission and a started recording.
        snapButton.disableProperty().bind(accessCheckerObserver.isGranted("canSnapAPicture").not()
                .or(recorder.startedProperty().not()));
    }

    @Override
    protected void setOnMouseClick(Node node, MouseEvent event) {
        Window stage = node.getScene().getWindow();

        // Stores the pointer position plus the drag offsets. A key is rewritten only if it already
        // has a value and the new coordinate differs, so a missing setting is never created here.
        if (stage != null) {
            String positionSettingsX = settingService.getSettingValue("popup-position-width");
            String positionSettingsY = settingService.getSettingValue("popup-position-height");

            if (positionSettingsX != null && Double.valueOf(positionSettingsX) != (event.getScreenX() + getxOffset())) {
                settingService.setSetting("popup-position-width", event.getScreenX() + getxOffset());
            }
            if (positionSettingsY != null && Double.valueOf(positionSettingsY) != (event.getScreenY() + getyOffset())) {
                settingService.setSetting("popup-position-height", event.getScreenY() + getyOffset());
            }
        }
    }


    /**
     * Defaults to 10px from the bottom-right of the first screen's visual bounds. For example,
     * 1920x1040 bounds and a 300x200 stage give (1610, 830).
     */
    public void setPosition(Stage stage) {
        Screen first = Screen.getScreens().get(0);
        Screen last = Screen.getScreens().get(Screen.getScreens().size() - 1);
        Rectangle2D firstScreenBounds = first.getVisualBounds();
        Rectangle2D lastScreenBounds = last.getVisualBounds();

        double positionX = firstScreenBounds.getWidth() - stage.getWidth() - 10;
        double positionY = firstScreenBounds.getHeight() - stage.getHeight() - 10;

        String positionSettingsX = settingService.getSettingValue("popup-position-width");
        String positionSettingsY = settingService.getSettingValue("popup-position-height");

        // The saved X is used only if both keys exist and X lies left of the last screen's maxX.
        // The saved Y is then used only if it lies above that screen's maxY, otherwise the default
        // Y stays.
        if (positionSettingsX != null && positionSettingsY != null &&
                (lastScreenBounds.getMaxX() - Double.valueOf(positionSettingsX)) > 0) {
            positionX = Double.valueOf(positionSettingsX);
            positionY = (lastScreenBounds.getMaxY() - Double.valueOf(positionSettingsY)) > 0 ? Double.valueOf(positionSettingsY) : positionY;
        }

        stage.setX(positionX);
        stage.setY(positionY);
        stage.toFront();
    }

    @Override
    public void handleRecordButtonAction() {
        // With no audio mixer reported by the Java Sound system, shows a dialog over the main
        // window instead of starting a recording.
        Mixer.Info[] info = AudioSystem.getMixerInfo();
        if (info.length == 0) {
            showDialog(stageFactory.getDialog(mainController.getWindow(),
                    messageSource.getMessage("no.devices.message"),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true)));
            LOGGER.info("No audio found");
        } else {
            super.handleRecordButtonAction();
        }
    }

    public void handleMinimizeButton() {
        // Toggles, so the same button both minimizes and restores the stage.
        getStage().setIconified(!getStage().isIconified());
    }

}
