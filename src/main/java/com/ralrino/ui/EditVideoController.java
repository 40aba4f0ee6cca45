/*
 * Drives the video editing screen. It loads a video into a VideoHelper and sets up the range
 * slider. It renders preview frames with the queued edit actions applied, and turns the user's
 * choices of replacement audio, images and text into actions on actionQueue. Preview requests are
 * merged through the showing property: while one capture runs, later requests only record the
 * newest timestamp, and the property's listener renders that timestamp once showing turns false.
 * During playback, onVideo receives each frame and updates the picture, the time label and the
 * subtitle label on the JavaFX thread. Subtitle lines are loaded in setCall and looked up by
 * timestamp.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.editor.VideoHelper;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.addimage.AddImageAction;
import com.ralrino.media.editor.tool.addstandalonetext.AddStandAloneTextAction;
import com.ralrino.media.editor.tool.addtextoverlay.AddTextOverlayAction;
import com.ralrino.media.editor.tool.inserttext.InsertTextAction;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioAction;
import com.ralrino.service.EditorService;
import com.ralrino.service.FileService;
import com.ralrino.service.subtitles.SubtitleLineDto;
import com.ralrino.service.subtitles.SubtitlesService;
import com.ralrino.tools.ImageUtils;
import com.ralrino.ui.converters.DurationConverter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditVideoController extends MediaEditorController {
    /**
     * Smallest gap, in timestamp units, between a requested timestamp and the last shown one
     * before show(long, boolean) renders a new frame without being forced.
     */
    public static final int MIN_INTERVAL = 100;

    /**
     * Key passed to the confirm dialog that handleAudioButtonAction opens before its file chooser.
     */
    public static final String CONFIRM_ADD_AUDIO = "add-audio-confirm";
    public static final String CONFIRM_ADD_IMAGE = "add-image-confirm";

    /**
     * Delay before initialize schedules the steps dialog.
     */
    private final int DELAY_IN_MILLISECONDS_TO_SHOW_STEPS_DIALOG = 1000;

    @FXML
    protected Button addTextButton;

    @FXML
    protected Button addAudioButton;

    @FXML
    private ImageView imageView;

    @FXML
    private Label subtitlesLabel;

    @FXML
    private CheckBox showSubtitlesBox;

    @FXML
    private Button playAllBigButton;

    @FXML
    private Button stopBigButton;

    @FXML
    private CheckBox subtitlesBox;

    @FXML
    private Pane subtitlesSeparatorPane;

    @FXML
    private CheckBox keepOriginalBox;

    @FXML
    private Pane imagePane;

    @Autowired
    private EditorService editorService;

    @Autowired
    private LocaleMessageSource messageSource;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private StageFactory stageFactory;

    @Autowired
    private ButtonFactory buttonFactory;

    @Autowired
    private ThemeResolver themeResolver;

    @Autowired
    private DurationConverter durationConverter;

    @Autowired
    private FileService fileService;

    @Autowired
    private SubtitlesService subtitlesService;

    private VideoHelper videoHelper;

    private static final Logger LOGGER = Logger.getLogger(EditVideoController.class);

    /**
     * Last frame received, set by setImage or onVideo. getCenterPositionForImage measures against
     * it, so a frame must have been shown before addImage can place an image.
     */
    private Image image;

    /**
     * Cleared to null on every setFile.
     */
    private File audioFile;

    /**
     * Created lazily by showingProperty(), which also attaches the listener that replays pending
     * timestamps.
     */
    private BooleanProperty showingProperty;

    /**
     * Filled by setCall and scanned by getCurrentFrame during playback.
     */
    private List<SubtitleLineDto> subtitles;

    public RecordType getType(){
        return RecordType.Video;
    }

    public String getTitleId(){
        return "editor.edit.video";
    }

    @Override
    public boolean isEmbed() {
        return subtitlesBox.isSelected();
    }

    @Override
    public boolean keepOriginal() {
        // The layout may not define keepOriginalBox; in that case this returns false.
        return keepOriginalBox != null && keepOriginalBox.isSelected();
    }

    @Override
    public long getLowValue() {
        long proportion = (long) (getLowThumb().getWidth() / 2 / getSliderBackgroundPane().getWidth());
        return getSlider().lowValueProperty().longValue() - (getMaxValue() * proportion);
    }

    @Override
    public long getHighValue() {
        long proportion = (long) (getLowThumb().getWidth() / 2 / getSliderBackgroundPane().getWidth());
        return getSlider().highValueProperty().longValue() - (getMaxValue() * proportion);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Audio and text can only be added when a part of the video is selected.
        addAudioButton.disableProperty().bind(getSelectedPart().emptyProperty());
        addTextButton.disableProperty().bind(getSelectedPart().emptyProperty());

        // If the title label sits inside the image pane, dragging the slider hides it; otherwise
        // the label's parent is made draggable.
        if (imagePane.getChildren().contains(getTitleLabel())) {
            getSlider().setOnMouseDragged(event -> getTitleLabel().setVisible(false));
        } else {
            setDraggable(getTitleLabel().getParent());
        }

        // The saving image shows only while saving and not playing, centred in the pane: layoutX =
        // paneWidth/2 - imageWidth/2, e.g. 800/2 - 64/2 = 368.
        if (getSavingImage() != null) {
            getSavingImage().visibleProperty().bind(playingProperty().not().and(getSavingProperty()));
            getSavingImage().layoutXProperty().bind(imagePane.widthProperty()
                    .divide(2)
                    .subtract(getSavingImage().widthProperty().divide(2)));
            getSavingImage().layoutYProperty().bind(imagePane.heightProperty()
                    .divide(2)
                    .subtract(getSavingImage().heightProperty().divide(2)));
        }

        // The play button shows when neither playing nor saving and the stop button when playing
        // but not saving, so at most one of these two buttons and the saving image is visible at a
        // time.
        if (playAllBigButton != null) {
            playAllBigButton.visibleProperty().bind(playingProperty().not().and(getSavingProperty().not()));

            playAllBigButton.layoutXProperty().bind(imagePane.widthProperty()
                    .divide(2)
                    .subtract(playAllBigButton.widthProperty().divide(2)));
            playAllBigButton.layoutYProperty().bind(imagePane.heightProperty()
                    .divide(2)
                    .subtract(playAllBigButton.heightProperty().divide(2)));
        }

        if (stopBigButton != null) {
            stopBigButton.visibleProperty().bind(playingProperty().and(getSavingProperty().not()));

            stopBigButton.layoutXProperty().bind(imagePane.widthProperty()
                    .divide(2)
                    .subtract(stopBigButton.widthProperty().divide(2)));
            stopBigButton.layoutYProperty().bind(imagePane.heightProperty()
                    .divide(2)
                    .subtract(stopBigButton.heightProperty().divide(2)));
        }

        // The steps dialog appears only with the light theme and until its confirm box has been
        // stored as true. It is scheduled off the FX thread and then posted back with runLater,
        // because JavaFX windows must be created on the FX thread.
        if (themeResolver.getTheme() == Theme.LIGHT && !settingService.getSettingValue("steps-confirm", false)) {
            taskExecutor.schedule(() -> {
                Platform.runLater(() -> showDialog(stageFactory.getStepsDialog(getWindow())));
            }, DELAY_IN_MILLISECONDS_TO_SHOW_STEPS_DIALOG, TimeUnit.MILLISECONDS);
        }

        // Caps the box at a third of the panel width. Its visibility follows its disabled state,
        // and managed follows visibility, so a disabled box takes no layout space.
        subtitlesBox.maxWidthProperty().bind(getEditPanel().prefWidthProperty().divide(3));
        subtitlesBox.managedProperty().bind(subtitlesBox.visibleProperty());
        subtitlesBox.visibleProperty().bind(subtitlesBox.disabledProperty().not());

        if (subtitlesSeparatorPane != null) {
            subtitlesSeparatorPane.visibleProperty().bind(subtitlesBox.visibleProperty());
            subtitlesSeparatorPane.managedProperty().bind(subtitlesSeparatorPane.visibleProperty());
        }

        // Keeps the subtitle label 5 px narrower than the image pane.
        subtitlesLabel.prefWidthProperty().bind(imagePane.widthProperty().subtract(5));

        setInitialized(true);
    }

    @Override
    public void setFile(File file) throws IOException {
        // The base class loads the file and metadata first. The lines after it reset per-file
        // state: no replacement audio, a fresh VideoHelper for the keyframe lookups in the slider
        // handlers, and no leftover showing lock from the previous file.
        super.setFile(file);

        setAudioFile(null);
        videoHelper = new VideoHelper(file, getMetadata());
        setIsShowing(false);

        subtitlesBox.setSelected(false);

        if (keepOriginalBox != null) {
            keepOriginalBox.setSelected(false);
        }

        // The panel is as wide as the video but never narrower than MIN_WIDTH.
        getEditPanel().setPrefWidth(Math.max(getMetadata().getWidth(), MIN_WIDTH));
        imagePane.setMinHeight(getMetadata().getHeight());

        updateSlider();

        // The subtitles checkbox is only revealed, unticked, when subtitles exist for this file;
        // otherwise its visibility is left as it was.
        if (subtitlesService.hasSubtitlesBeenProcessed(file)) {
            showSubtitlesBox.setVisible(true);
            showSubtitlesBox.setSelected(false);
        }
    }

    @Override
    public void updateSlider() {
        // The updating flag is set before the slider is changed and is not reset in this method.
        setSliderUpdating(true);

        getSlider().setMin(0);
        getSlider().setMax(getDuration());
        // The initial selection is centred and spans a fifth of the duration, e.g. for a duration
        // of 60,000,000: high = 30,000,000 + 6,000,000 = 36,000,000 and low = 24,000,000.
        getSlider().setHighValue((getSlider().getMax() / 2) + (getDuration() / 10));
        getSlider().setLowValue((getSlider().getMax() / 2) - (getDuration() / 10));
        getSlider().setLabelFormatter(durationConverter);
    }

    @Override
    public synchronized void show(long timestamp) {
        show(timestamp, false);
    }

    public synchronized void show(final long timestamp, final boolean force) {
        // While a capture is running, only the latest requested timestamp is kept; the
        // showingProperty listener renders it when showing turns false.
        if (isShowing()) {
            setNextShownTimestamp(timestamp);
            return;
        }

        // Requests within MIN_INTERVAL of the last shown timestamp are dropped unless forced, e.g.
        // with last 1,000,000 a request for 1,000,050 is ignored. Dropped requests update neither
        // the last nor the next timestamp.
        if (force || Math.abs(timestamp - getLastShownTimestamp()) > MIN_INTERVAL) {
            setIsShowing(true);
            setLastShownTimestamp(timestamp);
            setNextShownTimestamp(timestamp);

            // The capture runs on the executor. On success, showing stays true until show(Image)
            // clears it on the FX thread. A null image or an error clears it at once, so the next
            // request is not blocked.
            taskExecutor.submit(() -> {
                try {
                    BufferedImage image = editorService.captureImageWithAppliedActions(getFile(), getCall().getMessages(), actionQueue, getCall().getDate(), subtitlesBox.isSelected(), timestamp);

                    if (image != null) {
                        setImage(SwingFXUtils.toFXImage(image, null));
                    } else {
                        setIsShowing(false);
                    }
                } catch (Throwable e) {
                    setIsShowing(false);
                    LOGGER.error(e);
                }
            });
        }
    }

    /**
     * Fits the frame to a height of at most 600 and sizes the pane and edit panel to it. E.g. a
     * 1920x1080 frame gives scale 600/1080 ≈ 0.556, a 600-high pane and a width of about 1066.7.
     * Smaller frames are shown at natural size.
     */
    public void show(Image image) {
        Platform.runLater(() -> {
            int maxHeightValue = 600;

            // Computed for every frame but used only when the frame is taller than 600.
            double scale = maxHeightValue / image.getHeight();

            if (image.getHeight() > maxHeightValue) {
                imagePane.setMinHeight(maxHeightValue);
                imagePane.setMinWidth(image.getWidth() * scale);

                getEditPanel().setPrefWidth(Math.max(image.getWidth() * scale, MIN_WIDTH));
                imagePane.setPrefHeight(imagePane.getMinHeight());
                imageView.setFitHeight(imagePane.getPrefHeight());
                imagePane.setPrefWidth(imagePane.getMinWidth());
                imageView.setFitWidth(imagePane.getPrefWidth());
                imageView.setImage(image);

                // Centres the scaled frame horizontally in the pane; when the pane width equals
                // the scaled width, X is 0.
                imageView.setX((imagePane.getPrefWidth() / 2) - ((image.getWidth() * scale) / 2));
            } else {
                imagePane.setMinHeight(image.getHeight());
                getEditPanel().setPrefWidth(Math.max(image.getWidth(), MIN_WIDTH));
                imagePane.setPrefHeight(imagePane.getMinHeight());
                imageView.setFitHeight(imagePane.getPrefHeight());
                imagePane.setPrefWidth(imagePane.getMinWidth());
                imageView.setFitWidth(imagePane.getPrefWidth());
                imageView.setImage(image);

                imageView.setX((imagePane.getWidth() / 2) - (image.getWidth() / 2));
            }

            // Releasing the lock here, after the image is set, lets the listener render any
            // timestamp requested during the capture.
            setIsShowing(false);

            // Pins the subtitle label 5 px above the bottom of the pane.
            subtitlesLabel.setLayoutY(imagePane.getHeight() - subtitlesLabel.getHeight() - 5D);
        });
    }

    @Override
    public File getAudioFile() {
        return audioFile;
    }

    public void setAudioFile(File audioFile) {
        this.audioFile = audioFile;
    }

    public void handleAudioButtonAction(){
        // After confirmation, the chosen mp3 replaces the audio of the selected range through a
        // ReplaceAudioAction, and the play thumb is refreshed at the current timestamp. I/O errors
        // are printed and add no action.
        showDialog(stageFactory.getConfirmDialog(getWindow(), messageSource.getMessage("dialog.add.audio"), CONFIRM_ADD_AUDIO, () -> {
            FileChooser chooser = new FileChooser();
            FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Audio files (*.mp3)", "*.mp3");
            chooser.getExtensionFilters().add(extFilter);
            chooser.setTitle(messageSource.getMessage("editor.audio.choose"));

            try {
                File chosenFile = chooser.showOpenDialog(getWindow());
                // the chooser returns null when the user cancels it
                if (chosenFile == null) {
                    return;
                }
                String path = chosenFile.getCanonicalPath();
                if(path.length() > 0) {
                    actionQueue.addUserAction(new ReplaceAudioAction(getFile().getCanonicalPath(),
                            getSelectedPart().getBegin(), getSelectedPart().getEnd(), path));
                    updatePlayThumb(getTimestamp(), true);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }, buttonFactory.getButton(messageSource.getMessage("button.ok"), true), buttonFactory.getButton(messageSource.getMessage("button.cancel"))));
    }

    /**
     * Offers jpg and png files, then opens the add-image dialog for the chosen path; that dialog
     * calls back addImage with a path and a duration.
     */
    public void handleImageButtonAction(){
        FileChooser chooser = new FileChooser();
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Image files (*.jpg, *.png)", "*.jpg", "*.png");
        chooser.getExtensionFilters().add(extFilter);
        chooser.setTitle(messageSource.getMessage("editor.image.choose"));

        try {
            String imagePath = chooser.showOpenDialog(getWindow()).getCanonicalPath();
            showDialog(stageFactory.getAddImageDialog(getWindow(), imagePath, this::addImage));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setCall(Call call) throws IOException {
        super.setCall(call);

        // Subtitles can only be embedded when the call has messages; the disabled state also hides
        // the box through the bindings in initialize.
        subtitlesBox.setDisable(call.getMessages().isEmpty());

        // A failure to read subtitles is logged and does not stop setCall; the subtitles field
        // keeps its previous value.
        try {
            initSubtitles();
        } catch (Throwable e) {
            LOGGER.error("Cannot read subtitles for call " + call.getId());
        }
    }

    private void initSubtitles() throws IOException {
        subtitles = subtitlesService.getSubtitlesFromFile(getCall());
    }

    /**
     * Captures the frame at the start of the selection as the backdrop of the titles dialog, which
     * reports back through addTextAction.
     */
    public void handleTitlesButtonAction() {
        try {
            BufferedImage capture = editorService.captureImage(getFile(), getSelectedPart().getBegin());
            Image image = SwingFXUtils.toFXImage(capture, null);

            showDialog(stageFactory.getEditTitlesDialog(getWindow(), image, this::addTextAction));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Adds one text action chosen by mode. An empty or null path does nothing. An unknown mode
     * adds no action but still refreshes the preview. The refresh is forced so it is not dropped
     * by the MIN_INTERVAL check.
     */
    public void addTextAction(String overlayImagePath, String mode, Integer duration, Point position){
        if(overlayImagePath != null && overlayImagePath.length() > 0) {
            switch (mode) {
                case "INSERT":
                    insertText(overlayImagePath, duration, position);
                    break;
                case "OVERLAY":
                    addTextOverlay(overlayImagePath, position);
                    break;
                case "STAND_ALONE":
                    addStandAloneText(overlayImagePath, position);
                    break;
                default:
                    break;
            }

            try {
                show(getSelectedPart().getBegin(), true);
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
        }
    }

    /**
     * Works on a temporary copy, so scaleIfNeeded can overwrite it without touching the user's
     * file. The duration is in seconds and converted with MICROS_IN_SECOND, e.g. 5 s → 5 *
     * MICROS_IN_SECOND. Any error is logged and no action is added.
     */
    public void addImage(String imageFilePath, int duration) {
        try {
            String copiedImageFilePath = fileService.getTemporaryFilePath(getFileExtension(imageFilePath));
            copyFile(imageFilePath, copiedImageFilePath);
            scaleIfNeeded(copiedImageFilePath);
            actionQueue.addUserAction(new AddImageAction(copiedImageFilePath, getSelectedPart().getBegin(), duration * MICROS_IN_SECOND, getCenterPositionForImage(copiedImageFilePath)));
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Centres the overlay on the last shown frame: for a 1280x720 frame and a 200x100 image the
     * result is ((1280-200)/2, (720-100)/2) = (540, 310).
     */
    private Point getCenterPositionForImage(String imageFilePath) throws IOException {
        BufferedImage overlayImage = ImageIO.read(new File(imageFilePath));
        return new Point((int)((image.getWidth() - overlayImage.getWidth()) / 2d),(int)((image.getHeight() - overlayImage.getHeight()) / 2d));
    }

    /**
     * True when the image exceeds the video's metadata size in either dimension.
     */
    private boolean isImageBiggerThanVideo(String imageFilePath) throws Exception {
        BufferedImage overlayImage = ImageIO.read(new File(imageFilePath));
        return overlayImage.getHeight() > getMetadata().getHeight() || overlayImage.getWidth() > getMetadata().getWidth();
    }

    private void copyFile(String inPath, String outPath) throws Exception {
        File inFile = new File(inPath);
        File outFile = new File(outPath);
        // Without copy options, Files.copy throws if the target already exists.
        Files.copy(inFile.toPath(), outFile.toPath());
    }

    /**
     * Scales with one ratio, the smaller of the two, so the aspect ratio is kept. E.g. for a
     * 1280x720 video and a 2000x1000 image the ratios are 0.64 and 0.72, so the result is
     * 1280x640. The image type keeps any alpha channel, and the file is overwritten in the format
     * named by its extension. An image that ImageIO cannot read is left unchanged.
     */
    private void scaleIfNeeded(String imageFilePath) throws Exception {
        if (isImageBiggerThanVideo(imageFilePath)) {
            BufferedImage scaledImage = null;
            File imageFile = new File(imageFilePath);

            BufferedImage sourceImage = ImageIO.read(imageFile);
            if (sourceImage != null) {
                int sourceWidth = sourceImage.getWidth();
                int sourceHeight = sourceImage.getHeight();

                double widthRatio = (double) getMetadata().getWidth() / sourceWidth;
                double heightRatio = (double) getMetadata().getHeight() / sourceHeight;
                double ratio = Math.min(widthRatio, heightRatio);
                scaledImage = new BufferedImage((int) (sourceWidth * ratio), (int) (sourceHeight * ratio),
                        sourceImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
                Graphics2D g = scaledImage.createGraphics();
                AffineTransform at = AffineTransform.getScaleInstance(ratio, ratio);
                g.drawRenderedImage(sourceImage, at);

                ImageIO.write(scaledImage, getFileExtension(imageFilePath), imageFile);
            }
        }
    }

    private String getFileExtension(String filePath) {
        return FilenameUtils.getExtension(filePath);
    }

    public void insertText(String overlayImagePath, int duration, Point position){
        try {
            // Inserted text lasts the given number of seconds, converted to microseconds, from the
            // start of the selection.
            actionQueue.addUserAction(new InsertTextAction(overlayImagePath, getSelectedPart().getBegin(), duration * MICROS_IN_SECOND, position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addStandAloneText(String overlayImagePath, Point position){
        try {
            String filePath = getFile().getCanonicalPath();
            // The stand-alone text spans the whole selection, from its begin to its end.
            actionQueue.addUserAction(new AddStandAloneTextAction(filePath, overlayImagePath, getSelectedPart().getBegin(), getSelectedPart().getEnd(), position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTextOverlay(String overlayImagePath, Point position) {
        try {
            String filePath = getFile().getCanonicalPath();
            // The overlay covers the whole selection, from its begin to its end.
            actionQueue.addUserAction(new AddTextOverlayAction(filePath, overlayImagePath, getSelectedPart().getBegin(), getSelectedPart().getEnd(), position));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CheckBox getSubtitlesBox() {
        return subtitlesBox;
    }

    @Override
    public void close(){
        // While processing, closing needs confirmation. OK clears the processing flag, stops
        // playback and closes; Cancel leaves the editor open.
        if(isProcessing()){
            showDialog(stageFactory.getDialog(getWindow(), messageSource.getMessage("editor.close.warning"), buttonFactory.getButton(messageSource.getMessage("button.ok"), true, event -> {
                setIsProcessing(false);
                stop(true);
                super.close();
            }), buttonFactory.getButton(messageSource.getMessage("button.cancel"))));
        }
        else{
            stop(true);
            super.close();
        }
    }

    public void setImage(Image image){
        this.image = image;

        show(image);
    }

    public boolean isShowing (){
        return showingProperty().getValue();
    }

    public void setIsShowing(boolean isShowing){
        showingProperty().setValue(isShowing);
    }

    public BooleanProperty showingProperty(){
        if(showingProperty == null) {
            showingProperty = new SimpleBooleanProperty(false);
            // When a capture finishes and a different timestamp was requested meanwhile, that
            // timestamp is rendered next, so the preview catches up with the latest slider
            // position.
            showingProperty.addListener((observable, oldValue, isShowing) -> {
                if ((!isShowing) && getNextShownTimestamp() != getLastShownTimestamp()) {
                    show(getNextShownTimestamp());
                }
            });
        }

        return showingProperty;
    }

    @Override
    protected void onHighSliderValueChange(final ObservableValue<? extends Number> observable,
                                            final Number oldValue, final Number newValue) {
        // Snaps the new value to the nearest keyframe, treating null as 0. If there is no
        // VideoHelper yet or the lookup fails, the base handler receives null.
        Long value = null;
        Number number = newValue;
        if(newValue == null){
            number = 0;
        }
        try {
            if(videoHelper != null) {
                value = videoHelper.getNearestKeyframe(number.longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onHighSliderValueChange(observable, oldValue, value);
    }

    @Override
    protected void onLowSliderValueChange(final ObservableValue<? extends Number> observable,
                                            final Number oldValue, final Number newValue) {
        Long value = null;
        Number number = newValue;
        if(newValue == null){
            number = 0;
        }
        try {
            if(videoHelper != null) {
                value = videoHelper.getNearestKeyframe(number.longValue());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Marks a recent low-value change for 100 ms, after which setTimeout clears the flag.
        hasLowSliderValueBeenChanged = true;
        setTimeout(() -> hasLowSliderValueBeenChanged = false, 100);
        super.onLowSliderValueChange(observable, oldValue, value);
    }

    @Override
    public void onVideo(IVideoPicture video, long timestamp, MediaEditor player) {
        // Runs once per decoded frame during playback. The time label shows the timestamp divided
        // by MICROS_IN_SECOND, and every UI change is posted to the FX thread.
        setTimestamp(timestamp);
        image = SwingFXUtils.toFXImage(ImageUtils.convert(video), null);

        Platform.runLater(() -> setStartLabel(durationConverter.toString(timestamp / MICROS_IN_SECOND)));

        if (showSubtitlesBox.isSelected()) {
            // The label is hidden while its text and position change, then shown again if the
            // checkbox is still ticked.
            Platform.runLater(() -> {
                subtitlesLabel.setVisible(false);
                subtitlesLabel.setText(getCurrentFrame(timestamp).value);
                subtitlesLabel.setTextAlignment(TextAlignment.CENTER);

                if (setSubtitlesPosition()) {
                    subtitlesLabel.setVisible(showSubtitlesBox.isSelected());
                }
            });
        }

        Platform.runLater(() -> {
            imageView.setImage(image);
        });
    }

    /**
     * When the label is wider than the pane, the number of rows is estimated from the text length,
     * e.g. 140 characters → 140/67 + 1 = 3. The label is then raised by three label heights plus 5
     * px. Blank text leaves the position unchanged. The method returns true in every case.
     */
    private boolean setSubtitlesPosition() {
        if (!subtitlesLabel.getText().trim().isEmpty()) {
            int rowCount = 1;
            if (subtitlesLabel.getWidth() > imagePane.getWidth()) {
                rowCount = subtitlesLabel.getText().length()/67 + 1;
            }

            subtitlesLabel.setLayoutY(imagePane.getHeight() - (subtitlesLabel.getHeight() * rowCount) - 5D);
        }

        return true;
    }

    @Override
    public void onAudio(IAudioSamples audio, long timestamp, MediaEditor player) {

    }

    @Override
    protected boolean isBindPrefHeightOfRootPane() {
        return false;
    }

    public void handleSubtitlesBoxAction() {
        subtitlesLabel.setVisible(!subtitlesLabel.isVisible());
    }

    /**
     * Returns the first line whose start and end strictly enclose the timestamp. If there is none,
     * it returns a blank line, which empties the label.
     */
    private SubtitleLineDto getCurrentFrame(long timestamp) {
        for (SubtitleLineDto line : subtitles) {
            if (line.start < timestamp && line.end > timestamp) {
                return line;
            }
        }
        return new SubtitleLineDto(0, "", 0d, timestamp - 1d);
    }
}
