/*
 * Drives the recording toolbar: each handler hands its recorder call to the shared task executor
 * so the work runs off the JavaFX thread. Snapshot and pause first ask the access checker and show
 * an upgrade dialog when the permission is refused. Resume, record and stop run without that
 * check. initialize binds every button's enabled or visible state to the recorder's started and
 * paused properties, the conversation property and the recording-allowed property, so the toolbar
 * follows recorder state without manual updates.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.record.Recorder;
import com.ralrino.service.StatusService;
import com.ralrino.service.security.AccessChecker;
import com.ralrino.service.security.UnknownPermissionException;

import java.awt.AWTException;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RecorderController extends AbstractController implements Initializable {
    @FXML
    private Button recordButton;
    @FXML
    private Button pauseButton;
    @FXML
    private Button resumeButton;
    @FXML
    private Button stopButton;
    @FXML
    private Button snapButton;

    public Button getRecordButton() {
        return recordButton;
    }

    public Button getPauseButton() {
        return pauseButton;
    }

    public Button getResumeButton() {
        return resumeButton;
    }

    public Button getStopButton() {
        return stopButton;
    }

    public Button getSnapButton() {
        return snapButton;
    }

    @Autowired
    private CallDetectorResolver callDetectorResolver;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StatusService statusService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private Recorder recorder;

    @Autowired
    private AccessChecker accessChecker;

    @Autowired
    private StageFactory stageFactory;

    private static final Logger LOGGER = Logger.getLogger(RecorderController.class);

    private MediaPlayer clickPlayer;

    /**
     * Builds the player from the bundled click sound on first use and reuses that one instance
     * afterwards.
     */
    private MediaPlayer getClickPlayer() {
        if (clickPlayer == null) {
            clickPlayer = new MediaPlayer(
                    new Media(getClass().getResource("audio/camera-click.mp3").toString()));
        }

        return clickPlayer;
    }

    public void playClickSound() {
        // Stopping first rewinds the player, so a second quick snapshot replays the click from the
        // start.
        getClickPlayer().stop();
        getClickPlayer().play();
    }

    public void handleSnapButtonAction() {
        try {
            if (accessChecker.isGranted("canSnapAPicture")) {
                // The id returned here marks this status entry, so the task can later flag the
                // same entry as finished or failed.
                String id = statusService.appendProcess(messageSource.getMessage("status.snapshot.making"));

                taskExecutor.submit(() -> {
                    try {
                        playClickSound();
                        recorder.snapshot();
                        statusService.showProcessOk(id);
                    } catch (AWTException | IOException e) {
                        LOGGER.error(e.getMessage(), e);
                        // A failed snapshot is only logged and shown on the status entry; nothing
                        // is rethrown to the caller.
                        statusService.showProcessError(e.getMessage(), id);
                    }
                });
            } else {
                // A refused permission opens the upgrade dialog instead of taking the snapshot.
                showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
            }
        } catch (UnknownPermissionException e) {
            e.printStackTrace();
            // Only logs; the user gets no dialog when the permission name is unknown.
            LOGGER.error("canSnapAPicture class uses not registered permission.");
        }
    }

    public void handlePauseButtonAction() {
        try {
            if (accessChecker.isGranted("canPauseRecording")) {
                taskExecutor.submit(() -> {
                    recorder.pause();
                });
            } else {
                showDialog(stageFactory.getUpgradeDialogPopup(getStage()));
            }
        } catch (UnknownPermissionException e) {
            e.printStackTrace();
            LOGGER.error("canPauseRecording class uses not registered permission.");
        }
    }

    public void handleResumeButtonAction() {
        taskExecutor.submit(() -> recorder.resume());
    }

    public void handleRecordButtonAction() {
        taskExecutor.submit(() -> {
            try {
                // Recording is started with a null argument, and an IOException is only logged.
                recorder.start(null);
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        });
    }

    public void handleStopButtonAction() {
        taskExecutor.submit(recorder::stop);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Because of operator order this reads (no conversation OR started OR recording not
        // allowed) AND not paused. Example: conversation present, not started, recording allowed,
        // not paused gives false AND true, so the button is enabled; while paused it is never
        // disabled.
        recordButton.disableProperty().bind(
                callDetectorResolver.conversationProperty().not()
                        .or(recorder.startedProperty())
                        .or(licenseService.recordingAllowedProperty().not())
                        .and(recorder.pausedProperty().not())
        );
        recordButton.visibleProperty().bind(recorder.startedProperty().not());
        // Binding managed to visible means a hidden button also gives up its layout space.
        recordButton.managedProperty().bind(recordButton.visibleProperty());

        // Pause and resume swap places: pause shows while recording runs unpaused, resume only
        // while paused.
        pauseButton.visibleProperty().bind(recorder.startedProperty().and(recorder.pausedProperty().not()));
        pauseButton.managedProperty().bind(pauseButton.visibleProperty());

        resumeButton.visibleProperty().bind(recorder.pausedProperty());
        resumeButton.managedProperty().bind(resumeButton.visibleProperty());

        stopButton.disableProperty().bind(recorder.startedProperty().not());

        // The permission term is always false here, so the snap button is enabled exactly while
        // recording is started.
        snapButton.disableProperty().bind(getCanSnapAPictureProperty().not()
                .or(recorder.startedProperty().not()));

        toUpperCase(recordButton);
        toUpperCase(pauseButton);
        toUpperCase(resumeButton);
        toUpperCase(stopButton);
        toUpperCase(snapButton);

    }

    /**
     * Returns a fresh property fixed at true on each call, so nothing later can change it.
     */
    private BooleanProperty getCanSnapAPictureProperty() {
        return new SimpleBooleanProperty(true);
    }

}
