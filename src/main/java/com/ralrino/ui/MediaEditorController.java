/*
 * Runs a media editor screen whose range slider works on a trimmed timeline, meaning the original
 * media with removed parts taken out and inserted parts added. The cut parts, the selected part
 * and the playhead timestamp are all kept in original-timeline units, and getValue and getTrimmed
 * convert between the two timelines. Playback and preview go through EditorService on
 * taskExecutor, and UI updates return to the FX thread through Platform.runLater. Saving renders
 * the edit, shifts subtitle timings to match, moves the resulting files into place and updates the
 * call record. FXML injection must finish before setCall, because setCall ends in updateSlider.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.Part;
import com.ralrino.media.editor.listener.UserActionQueueListener;
import com.ralrino.media.editor.tool.InsertPartAction;
import com.ralrino.media.editor.tool.TimeRange;
import com.ralrino.media.editor.tool.UserAction;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.editor.tool.addimage.AddImageAction;
import com.ralrino.media.editor.tool.inserttext.InsertTextAction;
import com.ralrino.media.player.PlayListener;
import com.ralrino.service.CallService;
import com.ralrino.service.EditorService;
import com.ralrino.service.subtitles.SubtitleLineDto;
import com.ralrino.service.subtitles.SubtitlesService;
import com.ralrino.ui.converters.DurationConverter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.controlsfx.control.RangeSlider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Abstract Spring component; concrete subclasses supply the record type, the title key, preview
 * rendering through show, and the audio, embed and keep-original choices.
 */
@Component
public abstract class MediaEditorController extends AbstractController implements Initializable, PlayListener, UserActionQueueListener {
    public static final double MIN_WIDTH = 660;
    /**
     * Pixels added to or removed from the preferred slider width on each zoom-in or zoom-out step.
     */
    public static final double ZOOM_STEP = 200;
    /**
     * Amount by which tickSlider moves both thumbs, small enough that the selection does not
     * visibly change.
     */
    public static final double SLIDER_UPDATE_TICK = 0.0001;
    public static final double ROOT_PADDING = 20;
    /**
     * Subtitle times are handled in microseconds and divided by this value only at the end, in
     * processTimestamps.
     */
    public final long MICROS_IN_SECOND = 1_000_000L;

    /**
     * Key handed to the confirm dialog shown before a cut.
     */
    public static final String CONFIRM_CUT = "delete-selected-confirm";
    public static final String TITLE_SEPARATOR = " | ";

    @FXML
    private Pane rootPane;
    @FXML
    private VBox editPanel;
    @FXML
    private Label titleLabel;
    @FXML
    private RangeSlider slider;
    @FXML
    private Pane sliderPane;
    @FXML
    private Label startLabel;
    @FXML
    private Label endLabel;
    @FXML
    private Label lowLabel;
    @FXML
    private Label highLabel;
    @FXML
    private Pane playThumbPane;
    @FXML
    private Pane sliderBackgroundPane;
    @FXML
    private Pane playProgressPane;
    @FXML
    private ScrollPane scrollPane;

    @FXML
    private Button zoomOutButton;
    @FXML
    private Button zoomInButton;
    @FXML
    private Button playAllButton;
    @FXML
    protected Button cutButton;
    @FXML
    private Button playButton;
    @FXML
    private Button stopButton;
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;

    @FXML
    private Label savingLabel;
    @FXML
    private VBox savingImage;

    @Autowired
    private EditorService editorService;
    @Autowired
    private DurationConverter durationConverter;
    @Autowired
    private LocaleMessageSource messageSource;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private StageFactory stageFactory;
    @Autowired
    private ButtonFactory buttonFactory;
    @Autowired
    private CallService callService;
    @Autowired
    private ThemeResolver themeResolver;
    @Autowired
    private SubtitlesService subtitlesService;

    private static final Logger LOGGER = Logger.getLogger(MediaEditorController.class);

    /**
     * Set by setCall and used by save, play and moveEdited, so it must be set before any of those
     * run.
     */
    private Call call;
    private File file;
    /**
     * Output of editorService.edit during save; it is deleted or moved by moveEdited or by the
     * retry dialog.
     */
    private File edited;
    private File substituteFile;
    /**
     * Removed ranges in original-timeline units, kept sorted by begin by cut, because getValue
     * depends on that order.
     */
    private List<Part> parts;
    /**
     * Current selection in original-timeline units, written by the slider value listeners through
     * getValue.
     */
    private Part selectedPart;
    private DoubleProperty prefSliderWidthProperty;
    private DoubleProperty minSliderWidthProperty;

    private Timeline timeline;
    /**
     * Playhead position in original-timeline units; getTimestamp converts it to the trimmed
     * timeline.
     */
    private long timestamp;
    /**
     * Set by onEnd when playback reaches the end; play-all then restarts from 0 instead of the
     * playhead.
     */
    private boolean isEnd;
    private BooleanProperty playingProperty;
    /**
     * Both shown timestamps start at Long.MIN_VALUE after setFile and are only read by subclasses
     * through their accessors.
     */
    private long nextShownTimestamp;
    private long lastShownTimestamp;
    private Metadata metadata;
    /**
     * True while a save is running; it stops a second save from starting and decides whether
     * moveEdited runs.
     */
    private boolean isProcessing;
    /**
     * End point of the current play-thumb animation, reused when updatePlayThumb restarts the
     * animation from a new position.
     */
    private Part animatePart;
    private BooleanProperty savingProperty;
    protected SliderHelper sliderHelper;

    /**
     * While true, the value listeners update the selected part but do not call show;
     * setSliderUpdating clears it after a delay.
     */
    protected boolean isSliderUpdating = false;
    protected boolean hasLowSliderValueBeenChanged = false;

    /**
     * Edit actions such as inserted parts, images and text; this controller listens to it so the
     * slider maximum follows the trimmed duration.
     */
    protected UserActionQueue actionQueue = new UserActionQueue();

    public MediaEditorController() {
        actionQueue.addListener(this);
    }

    /**
     * Default is None, so neither isAudioType nor isVideoType holds, and setCall loads no file
     * unless a subclass overrides this.
     */
    public RecordType getType() {
        return RecordType.None;
    }

    public boolean isAudioType() {
        return getType() == RecordType.Audio;
    }

    public boolean isVideoType() {
        return getType() == RecordType.Video;
    }

    public BooleanProperty playingProperty() {
        if (playingProperty == null) {
            playingProperty = new SimpleBooleanProperty(false);
        }
        return playingProperty;
    }

    protected boolean isPlaying() {
        return playingProperty().get();
    }

    /**
     * Converts the stored original-timeline position to the trimmed timeline that the slider uses.
     */
    public long getTimestamp() {
        return getTrimmed(timestamp);
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isEnd() {
        return isEnd;
    }

    private void setEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

    /**
     * One shared Timeline drives the play-thumb animation; animatePlayThumb replaces its key frame
     * each time and stop halts it.
     */
    public Timeline getTimeline() {
        if (timeline == null) {
            timeline = new Timeline();
        }
        return timeline;
    }

    public BooleanProperty getSavingProperty() {
        if (savingProperty == null) {
            savingProperty = new SimpleBooleanProperty(false);
        }
        return savingProperty;
    }

    public void setSavingProperty(boolean savingProperty) {
        getSavingProperty().set(savingProperty);
    }

    /**
     * The light theme uses a scrolling, zoomable slider; other themes lay out the slider without
     * zoom.
     */
    public boolean isScrollable() {
        return themeResolver.getTheme() == Theme.LIGHT;
    }

    /**
     * Starts at the minimum width, which is -1 until initialize binds the minimum to the scroll
     * pane width.
     */
    public DoubleProperty prefSliderWidthProperty() {
        if (prefSliderWidthProperty == null) {
            prefSliderWidthProperty = new SimpleDoubleProperty(minSliderWidthProperty().getValue());
        }
        return prefSliderWidthProperty;
    }

    public DoubleProperty minSliderWidthProperty() {
        if (minSliderWidthProperty == null) {
            minSliderWidthProperty = new SimpleDoubleProperty(-1);
        }
        return minSliderWidthProperty;
    }

    public List<Part> getParts() {
        if (parts == null) {
            parts = new ArrayList<>();
        }
        return parts;
    }

    public Part getSelectedPart() {
        if (selectedPart == null) {
            selectedPart = new Part();
        }
        return selectedPart;
    }

    private Part getAnimatePart() {
        return animatePart;
    }

    private void setAnimatePart(Part part) {
        animatePart = part;
    }

    public VBox getEditPanel() {
        return editPanel;
    }

    public RangeSlider getSlider() {
        return slider;
    }

    public Label getSavingLabel() {
        return savingLabel;
    }

    public VBox getSavingImage() {
        return savingImage;
    }

    /**
     * The thumb, track and range bar lookups find nodes made by the slider skin, so they can
     * return null until the skin is built.
     */
    public StackPane getLowThumb() {
        return (StackPane) slider.lookup(".low-thumb");
    }

    public StackPane getHighThumb() {
        return (StackPane) slider.lookup(".high-thumb");
    }

    public StackPane getTrack() {
        return (StackPane) slider.lookup(".track");
    }

    public StackPane getRangeBar() {
        return (StackPane) slider.lookup(".range-bar");
    }

    public Pane getSliderPane() {
        return sliderPane;
    }

    public Pane getPlayProgressPane() {
        return playProgressPane;
    }

    public Pane getPlayThumb() {
        return playThumbPane;
    }

    public Pane getSliderBackgroundPane() {
        return sliderBackgroundPane;
    }

    public Button getZoomInButton() {
        return zoomInButton;
    }

    public Button getZoomOutButton() {
        return zoomOutButton;
    }

    protected Pane getRootPane() {
        return rootPane;
    }

    /**
     * The slider holds doubles; these getters truncate toward zero to long.
     */
    public long getLowValue() {
        return slider.lowValueProperty().longValue();
    }

    public long getHighValue() {
        return slider.highValueProperty().longValue();
    }

    public long getMaxValue() {
        return slider.maxProperty().longValue();
    }

    /**
     * Trimmed length: the metadata duration minus cut parts plus inserted parts, or 0 when no
     * metadata is loaded.
     */
    public long getDuration() {
        if (getMetadata() != null) {
            return getTrimmed(getMetadata().getDuration());
        }
        return 0;
    }

    public Label getTitleLabel() {
        return titleLabel;
    }

    public Call getCall() {
        return call;
    }

    /**
     * Loads the file that matches the editor type, which resets all edit state, and then builds
     * the title. The light theme binds an upper-case title joined with TITLE_SEPARATOR; other
     * themes set the text once.
     */
    public void setCall(Call call) throws IOException {
        this.call = call;
        if (isAudioType()) {
            setFile(callService.getAudio(call));
        } else if (isVideoType()) {
            setFile(call.getFile());
        }
        if (themeResolver.getTheme() == Theme.LIGHT) {
            getTitleLabel().textProperty().bind(
                messageSource.messageUpperProperty(getTitleId()).concat(TITLE_SEPARATOR).concat(call.getTitle()));
        } else {
            getTitleLabel().setText(messageSource.getMessage(getTitleId()) + ": " + call.getTitle());
        }
    }

    public long getLastShownTimestamp() {
        return lastShownTimestamp;
    }

    public void setLastShownTimestamp(long timestamp) {
        this.lastShownTimestamp = timestamp;
    }

    public long getNextShownTimestamp() {
        return nextShownTimestamp;
    }

    public void setNextShownTimestamp(long timestamp) {
        this.nextShownTimestamp = timestamp;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public File getFile() {
        return file;
    }

    /**
     * Get the audio file to use instead of the call's own audio; none by default
     * @return a file
     */
    public File getAudioFile() {
        return null;
    }

    /**
     * Determines if sound is embedded. Always returns false by default.
     * @return boolean
     */
    public boolean isEmbed() {
        return false;
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    /**
     * Any replacement audio, cut part, embed flag or queued action counts as a change; with none
     * of these, save just closes.
     */
    public boolean hasChanges() {
        return getAudioFile() != null || !getParts().isEmpty() || isEmbed() || actionQueue.getActions().size() > 0;
    }

    public void setIsProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }

    public File getEdited() {
        return edited;
    }

    private void setEdited(File edited) {
        this.edited = edited;
    }

    public boolean keepOriginal() {
        return false;
    }

    public File getSubstituteFile() {
        return substituteFile;
    }

    public void setSubstituteFile(File substituteFile) {
        this.substituteFile = substituteFile;
    }

    public Button getPlayAllButton() {
        return playAllButton;
    }

    public Button getStopButton() {
        return stopButton;
    }

    public Button getSaveButton() {
        return saveButton;
    }

    public Button getCutButton() {
        return cutButton;
    }

    public Button getPlayButton() {
        return playButton;
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Switching files drops all cuts and the selection and rewinds the playhead before reading new
     * metadata. The slider range is rebuilt last, because it reads the duration from that
     * metadata.
     */
    public void setFile(File file) throws IOException {
        this.file = file;
        getParts().clear();
        getSelectedPart().setBegin(0);
        getSelectedPart().setEnd(0);
        setTimestamp(0);
        // Long.MIN_VALUE marks that nothing has been shown yet for the new file.
        setLastShownTimestamp(Long.MIN_VALUE);
        setNextShownTimestamp(getLastShownTimestamp());

        setMetadata(editorService.getMetadata(file, isVideoType()));
        setSubstituteFile(callService.getSubstituteFile(file));

        updateSlider();
    }

    protected String getTitleId() {
        return null;
    }

    /**
     * Wires layout bindings, slider listeners and button states once the FXML fields are injected;
     * savingLabel, playAllButton, stopButton, saveButton, cancelButton and the thumb panes may be
     * absent in some layouts, hence the null checks.
     */
    public void initialize(URL location, ResourceBundle resources) {
        if (savingLabel != null) {
            savingLabel.setVisible(false);
        }

        rootPane.setPadding(new Insets(ROOT_PADDING));
        // The root is as wide as the edit panel plus its left and right padding, and the panel is
        // offset by that padding.
        rootPane.prefWidthProperty().bind(editPanel.prefWidthProperty().add(rootPane.getInsets().getLeft())
            .add(rootPane.getInsets().getRight()));
        editPanel.setLayoutX(rootPane.getInsets().getLeft());

        if (isBindPrefHeightOfRootPane()) {
            rootPane.prefHeightProperty().bind(editPanel.prefHeightProperty());
        }
        editPanel.setLayoutY(rootPane.getInsets().getTop());
        slider.highValueProperty().addListener((observable, oldValue, newValue) ->
            onHighSliderValueChange(observable, oldValue, newValue));
        slider.lowValueProperty().addListener((observable, oldValue, newValue) ->
            onLowSliderValueChange(observable, oldValue, newValue));
        sliderPane.widthProperty().addListener((observable, oldValue, newValue) -> slider.setPrefWidth(newValue.doubleValue()));
        sliderPane.widthProperty().addListener((observable, oldValue, newValue) -> slider.setPrefWidth(newValue.doubleValue()));
        slider.maxProperty().addListener((observable, oldValue, newValue) -> endLabel.setText(
            durationConverter.toString(Metadata.TIME_UNIT.toSeconds(newValue.longValue()))));
        // A JavaFX change listener fires only when the value actually changes, so starting at -1
        // makes the later setMin(0) in updateSlider fill startLabel.
        slider.setMin(-1);
        slider.minProperty().addListener((observable, oldValue, newValue) -> startLabel.setText(
            durationConverter.toString(Metadata.TIME_UNIT.toSeconds(newValue.longValue()))));
        slider.layoutBoundsProperty().addListener((observable, oldValue, newValue) -> setLabelPositionInSlider());
        slider.boundsInParentProperty().addListener((observable, oldValue, newValue) -> setLabelPositionInSlider());
        // One second after setup, the thumbs are nudged so the value listeners run again with the
        // laid-out slider.
        taskExecutor.schedule(() -> Platform.runLater(this::tickSlider), 1, TimeUnit.SECONDS);
        slider.widthProperty().addListener((observable, oldValue, newValue) ->
            updatePlayThumb(getTimestamp(), playThumbPane != null && playThumbPane.isVisible()));
        // The skin adds thumbs and track as children, so initSlider runs whenever that list
        // changes in order to attach to the new nodes.
        slider.getChildrenUnmodifiable().addListener((ListChangeListener) c -> initSlider());
        if (sliderBackgroundPane != null) {
            sliderBackgroundPane.prefWidthProperty().addListener((observable, oldValue, newValue) ->
                Platform.runLater(this::tickSlider));
        }

        if (isScrollable()) {
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
            // In scroll mode the slider is at least the scroll pane width minus 10 px, and the
            // zoom buttons later unbind the preferred width from that minimum.
            minSliderWidthProperty().bind(scrollPane.widthProperty().add(-10));
            prefSliderWidthProperty().bind(minSliderWidthProperty());
            sliderPane.prefWidthProperty().bind(prefSliderWidthProperty());
            if (playAllButton != null) {
                sliderPane.prefHeightProperty().bind(playAllButton.heightProperty());
            }
            slider.layoutYProperty().bind(sliderPane.heightProperty().divide(2)
                .subtract(slider.heightProperty().divide(2)));
            // Zoom-out is disabled once the preferred width has shrunk back to the minimum.
            zoomOutButton.disableProperty().bind(prefSliderWidthProperty().lessThanOrEqualTo(minSliderWidthProperty()));
        } else {
            sliderPane.heightProperty().addListener((observable, oldValue, newValue) ->
                slider.setLayoutY((newValue.doubleValue() - slider.getHeight()) / 2.0));
        }

        // Playing a selection needs a non-empty selection and no playback already running; cut
        // needs only the selection.
        playButton.disableProperty().bind(playingProperty().or(getSelectedPart().emptyProperty()));
        cutButton.disableProperty().bind(getSelectedPart().emptyProperty());
        if (playAllButton != null) {
            playAllButton.managedProperty().bind(playAllButton.visibleProperty());
            // Play-all and stop swap places: exactly one of them is visible and managed, depending
            // on playingProperty.
            playAllButton.visibleProperty().bind(playingProperty().not());
        }
        if (stopButton != null) {
            stopButton.managedProperty().bind(stopButton.visibleProperty());
            stopButton.visibleProperty().bind(playingProperty());
        }
        if (saveButton != null) {
            saveButton.setMinWidth(Button.USE_PREF_SIZE);
            saveButton.disableProperty().bind(playingProperty());
        }
        if (cancelButton != null) {
            cancelButton.setMinWidth(Button.USE_PREF_SIZE);
        }

        getSliderHelper().initialize();

        toUpperCaseChildren(editPanel);
    }

    /**
     * Maps the trimmed high value back to the original timeline for the selection end. A preview
     * is shown only when the change comes from the user and a subclass has not flagged a low-value
     * change; highLabel always shows the trimmed time in seconds.
     */
    protected void onHighSliderValueChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        if (newValue == null) {
            newValue = getDuration();
        }
        getSelectedPart().setEnd(getValue(newValue.doubleValue()));
        if (!isSliderUpdating && !hasLowSliderValueBeenChanged) {
            show(getSelectedPart().getEnd());
        }
        highLabel.setText(durationConverter.toString(Metadata.TIME_UNIT.toSeconds(newValue.longValue())));
    }

    /**
     * Same as the high listener, for the selection begin; previews are suppressed only while
     * isSliderUpdating is set.
     */
    protected void onLowSliderValueChange(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
        if (newValue == null) {
            newValue = 50;
        }
        getSelectedPart().setBegin(getValue(newValue.doubleValue()));
        if (!isSliderUpdating) {
            show(getSelectedPart().getBegin());
        }
        lowLabel.setText(durationConverter.toString(Metadata.TIME_UNIT.toSeconds(newValue.longValue())));
    }

    /**
     * Attaches label repositioning to both thumbs and makes the progress and background panes
     * follow the track's position, height and vertical center. This may run several times as skin
     * children change.
     */
    protected void initSlider() {
        if (getLowThumb() != null && getLowThumb().boundsInParentProperty() != null) {
            getLowThumb().boundsInParentProperty().addListener((observable, oldValue, newValue) ->
                setLabelPositionInSlider());
        }
        if (getHighThumb() != null && getHighThumb().boundsInParentProperty() != null) {
            getHighThumb().boundsInParentProperty().addListener((observable, oldValue, newValue) ->
                setLabelPositionInSlider());
        }
        if (getTrack() != null) {
            if (playProgressPane != null && playThumbPane != null) {
                playProgressPane.layoutXProperty().bind(getTrack().layoutXProperty());
                playProgressPane.layoutYProperty().bind(
                    slider.layoutYProperty().add(slider.heightProperty().divide(2).
                        subtract(playProgressPane.heightProperty().divide(2))));
                playProgressPane.prefHeightProperty().bind(getTrack().heightProperty());
                // The progress bar reaches from the track start to the center of the play thumb,
                // so it grows as the thumb animates.
                playProgressPane.prefWidthProperty().bind(playThumbPane.layoutXProperty().
                    add(playThumbPane.widthProperty().divide(2)).subtract(playProgressPane.layoutXProperty()));
                playProgressPane.visibleProperty().bind(playThumbPane.visibleProperty());
            }
            if (sliderBackgroundPane != null) {
                sliderBackgroundPane.layoutXProperty().bind(getTrack().layoutXProperty());
                sliderBackgroundPane.layoutYProperty().bind(
                    slider.layoutYProperty().add(slider.heightProperty().divide(2).
                        subtract(sliderBackgroundPane.heightProperty().divide(2))));
                sliderBackgroundPane.prefHeightProperty().bind(getTrack().heightProperty());
                sliderBackgroundPane.prefWidthProperty().bind(getTrack().widthProperty());
            }
        }
    }

    /**
     * Turns a trimmed slider value into an original timestamp by adding the length of each cut
     * part that begins at or before the running result. Example: with cuts [10,20] and [30,40], a
     * value of 25 becomes 35 after the first part, then 45 after the second, because 30 <= 35. The
     * parts must be sorted by begin for this to work.
     */
    protected long getValue(double value) {
        long result = (long)value;
        for (Part part : getParts()) {
            if (part.getBegin() <= result) {
                result += part.getLength();
            }
        }
        return result;
    }

    /**
     * Inverse of getValue: it subtracts the cut parts that end at or before the value and adds the
     * inserted parts that start at or before it. Example: with cut [10,20], 25 becomes 15; an
     * InsertPartAction of 5 starting at 0 would make it 20.
     */
    private long getTrimmed(long value) {
        long result = value;
        for (Part part : getParts()) {
            if (part.getEnd() <= value) {
                result -= part.getLength();
            }
        }
        for (UserAction action : actionQueue.getActions()) {
            if (action instanceof InsertPartAction && action.getStartTime() <= value) {
                result += action.getDuration();
            }
        }
        return result;
    }

    /**
     * Preview hook for a given original timestamp; it does nothing here and is filled in by
     * subclasses.
     */
    public synchronized void show(long timestamp) {}

    /**
     * Builds the list of ranges to skip so that only the part is heard: everything before its
     * begin and after its end, plus any cuts in between. A cut that overlaps an edge extends that
     * edge range, and cuts inside an edge range are absorbed into it. sliderPart, in trimmed
     * units, drives the thumb animation.
     */
    public void play(Part part, Part sliderPart) {
        try {
            List<Part> deletedParts = new ArrayList<>();
            // The end range runs to the original time that matches the slider maximum, so it
            // covers inserted parts as well.
            Part endPart = new Part(part.getEnd(), getValue(slider.getMax()));
            Part startPart = new Part(0, part.getBegin());
            for (Part deletedPart : getParts()) {
                if (startPart.contains(deletedPart)) {
                    if (!deletedParts.contains(startPart)) {
                        deletedParts.add(startPart);
                    }
                } else if (deletedPart.contains(startPart.getEnd())) {
                    startPart.setEnd(deletedPart.getEnd());
                } else if (endPart.contains(deletedPart)) {
                    if (!deletedParts.contains(endPart)) {
                        deletedParts.add(endPart);
                    }
                } else if (deletedPart.contains(endPart.getBegin())) {
                    endPart.setBegin(deletedPart.getBegin());
                } else {
                    deletedParts.add(deletedPart);
                }
            }
            // Both edge ranges are always skipped, even when no cut touched them.
            if (!deletedParts.contains(endPart)) {
                deletedParts.add(endPart);
            }
            if (!deletedParts.contains(startPart)) {
                deletedParts.add(startPart);
            }
            // The playing flag and the animation must change on the FX thread, because this method
            // runs on taskExecutor.
            Platform.runLater(() -> {
                playingProperty().set(true);
                animatePlayThumb(sliderPart);
            });
            setEnd(false);
            editorService.play(getFile(), getAudioFile(), deletedParts, actionQueue,
                getCall().getMessages(), getCall().getDate(), isEmbed(), this);
        } catch (Exception e) {
            LOGGER.error(e);
        }

        // Queued after editorService.play returns or throws, so the playing flag and the animation
        // reset in both cases.
        Platform.runLater(() -> stop(false));
    }

    /**
     * stopSilent is passed on to EditorService; cancel and save use true, while user stops use
     * false.
     */
    public void stop(boolean stopSilent) {
        getTimeline().stop();
        editorService.stop(stopSilent);
        playingProperty().set(false);
    }

    /**
     * Start and low labels follow the low thumb, and end and high labels follow the high thumb,
     * each pair only once its thumb exists.
     */
    protected void setLabelPositionInSlider() {
        if (getLowThumb() != null && getLowThumb().getBoundsInParent() != null) {
            setLabelPositionInSlider(getLowThumb(), lowLabel);
            setLabelPositionInSlider(getLowThumb(), startLabel);
        }
        if (getHighThumb() != null && getHighThumb().getBoundsInParent() != null) {
            setLabelPositionInSlider(getHighThumb(), highLabel);
            setLabelPositionInSlider(getHighThumb(), endLabel);
        }
    }

    /**
     * The start and end labels sit at the slider's left and right edges, and the other labels sit
     * at their thumb. Each label is centered on its anchor and kept inside the slider. Example:
     * slider x 20 and width 600, thumb width 10, end label width 40 gives 605, which is pulled
     * back to 580 so it ends at 620.
     */
    protected void setLabelPositionInSlider(Pane thumb, Label label) {
        double startPosition = thumb.getBoundsInParent().getMinX();
        if (label == startLabel) {
            startPosition = slider.getLayoutX();
        } else if (label == endLabel) {
            startPosition =  slider.getLayoutX() + slider.getWidth();
        }
        // Vertically, the label is centered in the space left over by the thumb, then raised 6 px.
        label.setLayoutY((sliderPane.getHeight() - thumb.getHeight() - label.getHeight()) / 2 - 6);
        label.setLayoutX(Math.max(startPosition + thumb.getBoundsInParent().getWidth() / 2 - label.getWidth() / 2, slider.getLayoutX()));
        if (label.getLayoutX() + label.getWidth() > slider.getLayoutX() + slider.getWidth()) {
            label.setLayoutX(slider.getLayoutX() + slider.getWidth() - label.getWidth());
        }
    }

    protected SliderHelper getSliderHelper() {
        if (sliderHelper == null) {
            sliderHelper = new SliderHelper();
        }
        return sliderHelper;
    }

    public void animatePlayThumb(Part part) {
        getSliderHelper().animatePlayThumb(part);
    }

    public void updatePlayThumb(long timestamp, boolean isVisible) {
        getSliderHelper().updatePlayThumb(timestamp, isVisible);
    }

    /**
     * Resets the range to the whole trimmed duration, with the selection covering everything.
     * Previews are suppressed meanwhile, because these sets fire the value listeners.
     */
    public void updateSlider() {
        setSliderUpdating(true);
        slider.setMin(0);
        slider.setMax(getDuration());
        slider.setHighValue(slider.getMax());
        slider.setLowValue(0);
        slider.setLabelFormatter(durationConverter);
    }

    /**
     * Moves the thumbs by SLIDER_UPDATE_TICK so the value listeners run and refresh the selection
     * and labels. An empty selection is widened (low down, high up) and a non-empty one is
     * narrowed.
     */
    public void tickSlider() {
        int lowSign = getSelectedPart().isEmpty() ? -1 : 1;
        int highSign = getSelectedPart().isEmpty() ? 1 : -1;
        slider.setLowValue(slider.getLowValue() + SLIDER_UPDATE_TICK * lowSign);
        slider.setHighValue(slider.getHighValue() + SLIDER_UPDATE_TICK * highSign);
    }

    /**
     * Shown when saving fails but the edited file exists. Closing the dialog deletes that file and
     * leaves; retry runs moveEdited again and reopens this dialog for as long as it fails and the
     * file is still there.
     */
    private void showRetryDialog() {
        showDialog(stageFactory.getDialog(
            getWindow(),
            messageSource.getMessage("editor.error.saving"),
            event -> {
                if (getEdited() != null) {
                    FileUtils.deleteQuietly(getEdited());
                }
                setIsProcessing(false);
                close();
            },
            buttonFactory.getButton(
                messageSource.getMessage("button.retry"),
                true,
                event -> {
                    try {
                        moveEdited();
                        setIsProcessing(false);
                        close();
                    } catch (Throwable e) {
                        LOGGER.error(e.getMessage(), e);
                        if (getEdited() != null && getEdited().exists()) {
                            Platform.runLater(this::showRetryDialog);
                        } else {
                            setIsProcessing(false);
                            Platform.runLater(this::close);
                        }
                    }
                }
            ),
            buttonFactory.getButton(
                messageSource.getMessage("button.exit.without.saving"))));
    }

    /**
     * Moves each produced record to its destination, points the call at the new file, recomputes
     * its length and saves it. It then deletes the original file unless keepOriginal says
     * otherwise.
     */
    private void moveEdited() throws SQLException, IOException {
        Map<File, File> substituteRecords = callService.getSubstituteRecords(getCall(), getEdited());
        File videoFile = null;
        for (File record : substituteRecords.keySet()) {
            File substituteRecord = substituteRecords.get(record);
            // A pair is moved only when the source exists and the destination does not, so a retry
            // skips pairs already moved.
            if (record != null && record.exists() && substituteRecord != null && !substituteRecord.exists()) {
                boolean isDirectory = record.isDirectory();
                if (isDirectory) {
                    FileUtils.moveDirectory(record, substituteRecord);
                } else {
                    FileUtils.moveFile(record, substituteRecord);
                }
                LOGGER.info(MessageFormat.format("Moved {0} from {1} to {2}: {3}",
                    isDirectory ? "directory" : "file", record.getCanonicalPath(), substituteRecord.getCanonicalPath(), substituteRecord.exists()));
                // The last moved .mp4 destination becomes the call's file path; without one, the
                // edited file is used.
                if (StringUtils.endsWithIgnoreCase(substituteRecord.getName(), ".mp4")) {
                    videoFile = substituteRecord;
                }
            }
        }
        getCall().setEdited(true);
        if (videoFile != null) {
            getCall().setFilePath(videoFile.getCanonicalPath());
        } else {
            getCall().setFilePath(getEdited().getCanonicalPath());
        }
        // The stored length in seconds is converted to Metadata.TIME_UNIT and passed with the new
        // file, and the resulting duration is stored back in seconds.
        getCall().setLength(Metadata.TIME_UNIT.toSeconds(Metadata.getDuration(getCall().getFile(), Metadata.TIME_UNIT.convert(
            getCall().getLength(), TimeUnit.SECONDS), messageSource)));
        callService.saveOrUpdate(getCall());
        LOGGER.info("Edited call: " + getCall());
        if (keepOriginal()) {
            LOGGER.info("Kept original file: " + getFile().getCanonicalPath());
        } else {
            LOGGER.info("Delete file " + getFile().getCanonicalPath() + " result: " + FileUtils.deleteQuietly(getFile()));
        }
    }

    /**
     * Adds the selected part, clamped to the original duration, as a cut. A part of length 0 or
     * less is ignored. Cuts the new part contains are replaced by it, and the list is resorted for
     * getValue.
     */
    public void cut() {
        Part part = new Part(getSelectedPart());
        if (part.getEnd() > getMetadata().getDuration()) {
            part.setEnd(getMetadata().getDuration());
        }
        if (part.getLength() <= 0) {
            return;
        }
        // A playhead inside the removed range jumps to its begin.
        if (part.contains(getValue(getTimestamp()))) {
            setTimestamp(part.getBegin());
        }
        getParts().removeAll(getParts().stream().filter(part::contains).collect(Collectors.toList()));
        getParts().add(part);
        getParts().sort(Comparator.comparingLong(Part::getBegin));

        // After a cut, the selection collapses to the point where the removed range was, and the
        // maximum shrinks to the new trimmed duration.
        slider.setLowValue(getTrimmed(part.getBegin()));
        slider.setHighValue(slider.getLowValue());
        slider.setMax(getDuration());

        if (playThumbPane != null) {
            updatePlayThumb(getTimestamp(), playThumbPane.isVisible());
        }
        // Keeps at least one thumb width between the selection and the track ends, so the thumbs
        // do not overlap at either edge.
        if (getLowValue() < getMinTimeRange()) {
            getSlider().setHighValue(getMinTimeRange());
        } else if (getMaxValue() - getHighValue() < getMinTimeRange()) {
            getSlider().setLowValue(getHighValue() - getMinTimeRange());
        }

        makeTheSelectedPartGreen();
    }

    /**
     * 100 ms later, the low value is lowered by 1 so the low listener runs again with the
     * collapsed selection.
     */
    private void makeTheSelectedPartGreen() {
        setTimeout(() -> Platform.runLater(() -> slider.setLowValue(getLowValue() - 1)), 100);
    }

    /**
     * Value span covered by one thumb width. Example: a thumb of 10 px on a 500 px track with
     * maximum 60,000,000 gives 1,200,000.
     */
    protected long getMinTimeRange() {
        return (long)(getLowThumb().getWidth() / getSliderBackgroundPane().getWidth() * getMaxValue());
    }

    /**
     * Cut runs only after the user confirms in the dialog keyed by CONFIRM_CUT.
     */
    public void handleCutButtonAction() {
        showDialog(stageFactory.getConfirmDialog(getWindow(),
            messageSource.getMessage("dialog.editor.delete.selected"),
            CONFIRM_CUT,
            this::cut,
            buttonFactory.getButton(messageSource.getMessage("button.ok"), true),
            buttonFactory.getButton(messageSource.getMessage("button.cancel"))));
    }

    /**
     * The preferred width is unbound from the minimum on the first zoom; zoom-out never goes below
     * the minimum, and zoom-in has no upper limit.
     */
    public void handleZoomOutAction() {
        if (!isScrollable()) {
            return;
        }
        prefSliderWidthProperty().unbind();
        prefSliderWidthProperty().setValue(Math.max(prefSliderWidthProperty().get() - ZOOM_STEP, minSliderWidthProperty().get()));
    }

    public void handleZoomInAction() {
        if (!isScrollable()) {
            return;
        }
        prefSliderWidthProperty().unbind();
        prefSliderWidthProperty().setValue(prefSliderWidthProperty().get() + ZOOM_STEP);
    }

    /**
     * Plays the selected part, which is in original units, and animates over the same range read
     * from the slider in trimmed units.
     */
    public void handlePlayButtonAction() {
        taskExecutor.submit(() -> {
            play(getSelectedPart(), new Part(getLowValue(), getHighValue()));
        });
    }

    /**
     * The start point is read before the task is submitted; after playback has ended it restarts
     * at 0. The original range is mapped from the trimmed one through getValue.
     */
    public void handlePlayAllButtonAction() {
        long timestamp = isEnd() ? 0 : getTimestamp();
        taskExecutor.submit(() -> {
            play(new Part(getValue(timestamp), getValue(getMaxValue())), new Part(timestamp, getMaxValue()));
        });
    }

    public void handleStopButtonAction() {
        stop(false);
    }

    public void playOrPause() {
        if (isPlaying()) {
            handleStopButtonAction();
        } else {
            handlePlayAllButtonAction();
        }
    }

    /**
     * Stops silently before closing, and close also clears the action queue.
     */
    public void handleCancelButton() {
        stop(true);
        close();
    }

    /**
     * Sends an analytics event for the editor type before any guard, so a repeated click or a save
     * with no changes is still counted.
     */
    public void handleSaveButton() {
        if (isAudioType()) {
            licenseService.sendGoogleAnalyticsEvent("Library", "AudioEditorSaved",
                licenseService.getLicense().getId());
        } else if (isVideoType()) {
            licenseService.sendGoogleAnalyticsEvent("Library", "VideoEditorSaved",
                licenseService.getLicense().getId());
        }
        if (isProcessing()) {
            return;
        }
        // With nothing to save, the editor just closes.
        if (!hasChanges()) {
            close();
            return;
        }
        if (savingLabel != null) {
            setSavingProperty(true);
            savingLabel.setVisible(true);
            grayOut(true);
        }
        // Playback is stopped silently and the edited file is reset before the background task
        // renders a new one.
        editorService.stop(true);
        setEdited(null);
        setIsProcessing(true);
        taskExecutor.submit(() -> {
            try {
                if (getEdited() != null && getEdited().exists()) {
                    LOGGER.info("Edited file " + getEdited().getCanonicalPath() + " already exists, deleting");
                    LOGGER.info("Deleted: " + getEdited().delete());
                }
                // Renders the file with cuts, actions, messages and embed setting into a new file.
                setEdited(editorService.edit(getFile(), getAudioFile(), getCall().getMessages(), getCall().getDate(),
                        isEmbed(), getParts(), actionQueue, getSubstituteFile()));
                // Must run before onEditorClosed, because the subtitle shift reads the action
                // queue that onEditorClosed clears.
                editSubtitles();
                onEditorClosed();
                LOGGER.info("Edited video: " + getEdited().getCanonicalPath());
                // isProcessing is still true here unless something reset it meanwhile; in that
                // case the rendered file is deleted instead of moved.
                if (isProcessing()) {
                    moveEdited();
                } else if (getEdited() != null) {
                    FileUtils.forceDelete(getEdited());
                }
                setIsProcessing(false);
                Platform.runLater(this::close);
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
                // A failure with the rendered file on disk offers a retry of the move; otherwise
                // the editor just closes.
                if (getEdited() != null && getEdited().exists()) {
                    Platform.runLater(this::showRetryDialog);
                } else {
                    setIsProcessing(false);
                    Platform.runLater(this::close);
                }
            }
            // The saving indicator is hidden on both the success and the failure path.
            if (savingLabel != null) {
                Platform.runLater(() -> {
                    savingLabel.setVisible(false);
                    setSavingProperty(false);
                    grayOut(false);
                });
            }
        });
    }

    /**
     * Shifts the call's subtitle lines, in microseconds, to match the cuts and the inserted images
     * and text. Lines are trimmed, split or dropped per range, and the time removed before each
     * later line is collected in gaps and applied in cutGaps. frame.index is treated as 1-based,
     * so subtitles.get(frame.index) is the next line.
     */
    private void editSubtitles() throws IOException {
        List<TimeRange> deletedParts = getTimeRangeListOfDeletedParts();
        List<TimeRange> addedParts = getTimeRangeListOfUserActions();
        // Keyed by the end of a removed range, with its duration as the value; lines starting at
        // or after the key move back by that duration.
        HashMap<Long, Long> gaps = new HashMap<>();

        if (getCall().getSubtitles() != null) {
            LOGGER.info("Edit subtitles file : " + getCall().getSubtitles().getName());
            List<SubtitleLineDto> subtitles = subtitlesService.getSubtitlesFromFile(getCall());
            List<SubtitleLineDto> newSubtitles = new ArrayList<>();
            boolean isDeleted = false;

            for (SubtitleLineDto frame : subtitles) {
                for (TimeRange timeRange : deletedParts) {
                    //начало куска меньше чем начало удаляемого куска, но конец больше его начала
                    if (frame.start <= timeRange.getStartTime() && frame.end > timeRange.getStartTime()) {
                        if (timeRange.getEndTime() >= frame.end) {
                            // частичное удаление вконце субтитра, удаляем всё после startTime
                            frame.end = (double) timeRange.getStartTime();

                            if (subtitles.size() > frame.index) {
                                // проверка следующего субтитра: если после текущего ещё остался субтитр,
                                // который надо сдвинуть, запоминаем разрыв
                                if (subtitles.get(frame.index).start > timeRange.getEndTime()) {
                                    gaps.put(timeRange.getEndTime(), timeRange.getDuration());
                                }
                            }
                        } else {
                            // вырезается кусок внутри субтитра
                            frame.end -= timeRange.getDuration();
                            gaps.put(timeRange.getEndTime(), timeRange.getDuration());
                        }
                        // начало удаляемого куска меньше начала этого, но конец больше начала субтитра
                    } else if (timeRange.getStartTime() <= frame.start && timeRange.getEndTime() > frame.start) {
                        if (timeRange.getEndTime() < frame.end) {
                            // вырезаем начало
                            frame.start = (double) timeRange.getStartTime();
                            frame.end = frame.start + frame.end - timeRange.getEndTime();
                            gaps.put(timeRange.getEndTime(), timeRange.getDuration());
                        } else {
                            // удаляем полностью
                            isDeleted = true;
                            if (subtitles.size() > frame.index) {
                                if (subtitles.get(frame.index).start > timeRange.getEndTime()) {
                                    gaps.put(timeRange.getEndTime(), timeRange.getDuration());
                                }
                            }
                        }
                        // удаляемый кусок лежит после субтитра, до начала следующего
                    } else if (frame.end < timeRange.getStartTime() && subtitles.size() > frame.index
                            && subtitles.get(frame.index).start > timeRange.getEndTime()) {
                        gaps.put(timeRange.getEndTime(), timeRange.getDuration());
                        // удаляемый кусок перед первым субтитром - сдвигаем все субтитры
                    } else if (timeRange.getEndTime() <= frame.start) {
                        // A range entirely before a line records its gap only once, through the
                        // first line, so the shift is not counted again for each line.
                        if (frame.index == 1) {
                            gaps.put(timeRange.getEndTime(), timeRange.getDuration());
                        }
                    }
                }
                // A fully removed line is skipped, and the flag is reset for the next line.
                if (isDeleted) {
                    isDeleted = false;
                } else {
                    newSubtitles.add(frame);
                }
                // Only the last matching inserted range is removed after each line, so a range
                // already applied is not applied to later lines again.
                int deletedIndex = -1;
                for (TimeRange timeRange : addedParts) {
                    //если начало куска меньше чем начало добавляемого куска, но конец больше его начала
                    if (frame.start <= timeRange.getStartTime() && frame.end > timeRange.getStartTime()) {
                        newSubtitles.add(new SubtitleLineDto(frame.index + 1, frame.value,
                                timeRange.getEndTime() + 0.0,
                                frame.end + timeRange.getDuration()));
                        frame.end = (double) timeRange.getStartTime();
                        // Lines starting after the insertion point move later and are renumbered;
                        // they are the same objects as in newSubtitles, so the shift carries over.
                        rewriteSubtitles(subtitles, timeRange.getStartTime(), timeRange.getDuration());
                        deletedIndex = addedParts.indexOf(timeRange);
                    } else if (frame.end < timeRange.getStartTime() && subtitles.size() > frame.index
                            && subtitles.get(frame.index).start > timeRange.getStartTime()) {
                        rewriteSubtitles(subtitles, timeRange.getStartTime(),
                                timeRange.getDuration());
                        deletedIndex = addedParts.indexOf(timeRange);
                    } else if (frame.start > timeRange.getStartTime() && frame.index == 1) {
                        rewriteSubtitles(subtitles, timeRange.getStartTime(), timeRange.getDuration());
                        deletedIndex = addedParts.indexOf(timeRange);
                    }
                }
                if (deletedIndex >= 0) {
                    addedParts.remove(deletedIndex);
                    deletedIndex = -1;
                }
            }
            // Gaps are cut while times are still in microseconds, then converted to seconds before
            // writing back to the same subtitle file.
            subtitlesService.writeToFile(getCall().getSubtitles().getAbsolutePath(), processTimestamps(cutGaps(newSubtitles, gaps)));
        }
    }

    /**
     * Applies each gap to every line starting at or after its key, clamps times at 0, then sorts
     * by start and renumbers from 1, because splits and removals break the order.
     */
    private List<SubtitleLineDto> cutGaps(List<SubtitleLineDto> subtitles, HashMap<Long, Long> gaps) {
        // the latest gap first: a line it shifts still lies after every earlier gap
        for (Map.Entry<Long, Long> entry : new TreeMap<>(gaps).descendingMap().entrySet()) {
            for (SubtitleLineDto frame : subtitles) {
                if (entry.getKey() <= frame.start) {
                    frame.start -= entry.getValue();
                    if (frame.start < 0) {
                        frame.start = 0.0;
                    }
                    frame.end -= entry.getValue();
                    if (frame.end < 0) {
                        frame.end = 0.0;
                    }
                }
            }
        }
        subtitles.sort(Comparator.comparing(a -> a.start));
        int index = 1;
        for (SubtitleLineDto frame : subtitles) {
            frame.index = index;
            ++index;
        }
        return subtitles;
    }

    /**
     * Converts line times in place from microseconds to seconds; for example, 2,500,000 becomes
     * 2.5.
     */
    private List<SubtitleLineDto> processTimestamps(List<SubtitleLineDto> newSubtitles) {
        for (SubtitleLineDto frame : newSubtitles) {
            frame.start /= MICROS_IN_SECOND;
            frame.end /= MICROS_IN_SECOND;
        }
        return newSubtitles;
    }

    /**
     * Pushes every line starting strictly after startTime later by duration and raises its index
     * by one for the split line inserted before it.
     */
    private void rewriteSubtitles(List<SubtitleLineDto> subtitles, Long startTime, Long duration) {
        for (SubtitleLineDto frame : subtitles) {
            if (frame.start > startTime) {
                frame.index++;
                frame.start += duration;
                frame.end += duration;
            }
        }
    }

    /**
     * Cut parts become removed ranges for the subtitle shift, in the same sorted order.
     */
    private List<TimeRange> getTimeRangeListOfDeletedParts() {
        ArrayList<TimeRange> result = new ArrayList<>();
        for (Part part : getParts()) {
            result.add(TimeRange.createFrom(part));
        }
        return result;
    }

    /**
     * Only image and text actions count as inserted time, each running from its start for its
     * duration.
     */
    private List<TimeRange> getTimeRangeListOfUserActions() {
        ArrayList<UserAction> actions = new ArrayList<>(actionQueue.getActions());
        ArrayList<TimeRange> result = new ArrayList<>();
        for (UserAction action : actions) {
            if (action instanceof AddImageAction || action instanceof InsertTextAction) {
                TimeRange timeRange = new TimeRange();
                timeRange.setStartTime(action.getStartTime());
                timeRange.setEndTime(action.getStartTime() + action.getDuration());
                result.add(timeRange);
            }
        }
        return result;
    }

    /**
     * Clearing the action queue after every close means a reopened editor starts with no pending
     * actions.
     */
    @Override
    public void close() {
        super.close();
        onEditorClosed();
    }

    public void onEditorClosed() {
        actionQueue.clear();
    }

    @Override
    public void onEnd() {
        setEnd(true);
    }

    /**
     * Only an inserted part changes the trimmed duration; the maximum is updated and the preview
     * jumps to the start.
     */
    @Override
    public void onActionAdded(UserAction action) {
        if (action instanceof InsertPartAction) {
            slider.setMax(getDuration());
            show(0);
        }
    }

    /**
     * Every removal resets the maximum, whatever kind of action it was.
     */
    @Override
    public void onActionRemoved(UserAction action) {
        slider.setMax(getDuration());
    }

    /**
     * Setting true suppresses previews in the value listeners and clears itself through setTimeout
     * 500 ms later.
     */
    protected void setSliderUpdating(boolean value) {
        isSliderUpdating = value;
        if (value) {
            setTimeout(() -> isSliderUpdating = false, 500);
        }
    }

    public void setStartLabel(String text) {
        startLabel.setText(text);
    }

    /**
     * Subclasses return false to keep the root pane height independent of the edit panel.
     */
    protected boolean isBindPrefHeightOfRootPane() {
        return true;
    }

    /**
     * Moves the play thumb over the track: it animates during playback and handles click and drag
     * seeking when stopped, converting pixel positions to timestamps through the slider maximum
     * and getValue.
     */
    protected class SliderHelper {
        /**
         * True from the start of a range-bar drag until 500 ms after release, so the click that
         * ends a drag does not move the playhead.
         */
        protected boolean rangeSliderDragged = false;

        boolean isRangeSliderDragged() {
            return rangeSliderDragged;
        }

        private void setRangeSliderDragged(boolean rangeSliderDragged) {
            this.rangeSliderDragged = rangeSliderDragged;
        }

        /**
         * Each time the slider height changes, the thumb position and the range-bar drag handlers
         * are set again 500 ms later, once the skin nodes exist.
         */
        void initialize() {
            getSlider().heightProperty().addListener((observable, oldValue, newValue) -> {
                int WAIT_FOR_UI_RENDER_DELAY_IN_MS = 500;
                setTimeout(() -> {
                    getSliderHelper().setInitialPlayThumbPosition();
                    getRangeBar().setOnDragDetected(event -> setRangeSliderDragged(true));
                    getRangeBar().setOnMouseReleased(event -> {
                        int DELAY_IN_MS = 500;
                        setTimeout(() -> setRangeSliderDragged(false), DELAY_IN_MS);
                    });
                }, WAIT_FOR_UI_RENDER_DELAY_IN_MS);
            });
            DragPlayThumbBehavior dragPlayThumbBehavior = new DragPlayThumbBehavior();
            dragPlayThumbBehavior.apply();
        }

        /**
         * Reads the timestamp at the thumb, stores it, previews it and clears the end flag so
         * play-all resumes from here.
         */
        void updateTimestampAccordingToPlayThumbPositionAndShowPreview() {
            long currentTimestamp = getSliderHelper().getTimestampOfPlayThumbPosition();
            setTimestamp(currentTimestamp);
            show(currentTimestamp);
            setEnd(false);
        }

        /**
         * Places the thumb at the track start, centered vertically on the slider, and makes it
         * visible.
         */
        void setInitialPlayThumbPosition() {
            getPlayThumb().setLayoutX(0);
            double top = getSlider().getLayoutY() + getSlider().getHeight() / 2 - getPlayThumb().getHeight() / 2;
            getPlayThumb().setLayoutY(top);
            getPlayThumb().setVisible(true);
        }

        /**
         * Jumps the thumb to the part's begin and animates it to the end over the part's length.
         * Example: a length of 3,000,000 µs runs for 3000 ms. The key frames are replaced, so only
         * one animation runs at a time.
         */
        void animatePlayThumb(Part part) {

            if (playThumbPane == null) {
                return;
            }
            setAnimatePart(part);
            // Pixels per slider unit; the part is in trimmed units, the same as the slider
            // maximum.
            double widthPart = (sliderBackgroundPane.getWidth()/slider.getMax());
            KeyValue kv = new KeyValue(playThumbPane.layoutXProperty(), sliderBackgroundPane.getLayoutX()
                + widthPart * (part.getEnd()) - playThumbPane.getWidth()/2);
            KeyFrame kf = new KeyFrame(Duration.millis(TimeUnit.MICROSECONDS.toMillis(Math.abs(part.getLength()))),kv);

            playThumbPane.setVisible(true);
            playThumbPane.setLayoutX(widthPart * (part.getBegin()) - getPlayThumbOffset());
            playThumbPane.setLayoutY(slider.getLayoutY() + slider.getHeight() / 2
                - playThumbPane.getHeight() / 2);
            getTimeline().getKeyFrames().clear();
            getTimeline().getKeyFrames().add(kf);
            getTimeline().play();
        }

        /**
         * Moves the thumb to a timestamp. If it is visible and playback is running, the animation
         * restarts from there toward the stored end of the animated part.
         */
        void updatePlayThumb(long timestamp, boolean isVisible) {
            setTimestamp(timestamp);
            boolean shouldUpdateAnimation = isVisible && playingProperty().get();

            if (playThumbPane == null) {
                return;
            }
            if (shouldUpdateAnimation) {
                getTimeline().stop();
            }
            double widthPart = slider.getWidth()/slider.getMax();
            playThumbPane.setVisible(isVisible);
            playThumbPane.setLayoutY(slider.getLayoutY() + slider.getHeight() / 2
                - playThumbPane.getHeight() / 2);
            playThumbPane.setLayoutX(sliderBackgroundPane.getLayoutX() + widthPart * timestamp - getPlayThumbOffset());
            if (shouldUpdateAnimation) {
                animatePlayThumb(new Part(timestamp, getAnimatePart().getEnd()));
            }
        }

        /**
         * The thumb center as a share of the track width, times the slider maximum, gives a
         * trimmed value that getValue maps to the original timeline. Example: center 250 of 500
         * with maximum 60 s gives 30 s trimmed.
         */
        private long getTimestampOfPlayThumbPosition() {
            double proportion = (getPlayThumb().getLayoutX() + getPlayThumbOffset()) / getSliderBackgroundPane().getWidth();
            return getValue(proportion * getMaxValue());
        }

        /**
         * Half the thumb width, so positions refer to the thumb's center.
         */
        protected double getPlayThumbOffset() {
            return getPlayThumb().getWidth() / 2;
        }

        /**
         * Installs the seeking handlers. The thumb stays hidden and the track handlers are added
         * one second later, after the slider skin has built its nodes.
         */
        class DragPlayThumbBehavior {
            void apply() {
                if (getPlayThumb() != null) {
                    getPlayThumb().setVisible(false);
                    int WAIT_FOR_SLIDER_INITIALIZATION_DELAY_IN_MS = 1000;
                    setTimeout(() -> {
                        // A press while playing stops playback, seeks and resumes play-all 500 ms
                        // later; when stopped, it only seeks.
                        getTrack().setOnMousePressed(event -> {
                            if (isPlaying()){
                                stop(false);
                                getPlayThumb().setLayoutX(event.getX() - getPlayThumbOffset());
                                getSliderHelper().updateTimestampAccordingToPlayThumbPositionAndShowPreview();
                                setTimeout(() -> handlePlayAllButtonAction(), WAIT_FOR_SLIDER_INITIALIZATION_DELAY_IN_MS/2);
                            } else {
                                getPlayThumb().setLayoutX(event.getX() - getPlayThumbOffset());
                                getSliderHelper().updateTimestampAccordingToPlayThumbPositionAndShowPreview();
                            }
                            event.consume();
                        });
                        // Dragging on the track seeks only when stopped, with the thumb kept
                        // between 0 and the track width minus half a thumb.
                        getTrack().setOnMouseDragged(event -> {
                            if (!isPlaying()) {
                                double newLayoutX = event.getX() - getPlayThumbOffset();
                                newLayoutX = Math.max(newLayoutX, 0);
                                newLayoutX = Math.min(newLayoutX, getSliderBackgroundPane().getWidth() - getPlayThumbOffset());
                                getPlayThumb().setLayoutX(newLayoutX);
                                getSliderHelper().updateTimestampAccordingToPlayThumbPositionAndShowPreview();
                            }
                        });
                        // The click x is relative to the range bar, so the bar's layoutX is added;
                        // in the audio editor, half the low thumb width is taken off as well.
                        getRangeBar().setOnMouseClicked(event -> {
                            if (!isPlaying()) {
                                if (!isRangeSliderDragged()) {
                                    double newPosition = getRangeBar().getLayoutX()
                                        + event.getX()
                                        - getPlayThumbOffset();
                                    if (MediaEditorController.this instanceof EditAudioController) {
                                        newPosition -= (getLowThumb().getWidth() / 2);
                                    }
                                    getPlayThumb().setLayoutX(newPosition);
                                    getSliderHelper().updateTimestampAccordingToPlayThumbPositionAndShowPreview();
                                    event.consume();
                                }
                            }
                        });
                    }, WAIT_FOR_SLIDER_INITIALIZATION_DELAY_IN_MS);
                    getPlayThumb().setOnMouseDragged(event -> {
                        if (!isPlaying()) {
                            // The event x is relative to the thumb, so adding it to the thumb's
                            // current position keeps the thumb center under the cursor.
                            double newLayoutX = getPlayThumb().getLayoutX() - getPlayThumbOffset() + event.getX();
                            newLayoutX = Math.max(newLayoutX, 0);
                            newLayoutX = Math.min(newLayoutX, getSliderBackgroundPane().getWidth() - getPlayThumbOffset());
                            getPlayThumb().setLayoutX(newLayoutX);
                            getSliderHelper().updateTimestampAccordingToPlayThumbPositionAndShowPreview();
                        }
                    });
                }
            }
        }
    }
}
