/*
 * Drives the audio editing panel and draws a waveform mask over its range slider. Loading a file
 * resets the mask to a blank two-band base and starts a background task that reads the audio,
 * averages absolute sample magnitudes per pixel, and turns them into path shapes. These shapes are
 * merged, cut out of the base, mirrored and pushed to the mask view on the FX thread in several
 * rounds. The visualizing flag disables the zoom and cut buttons and blocks a second run while one
 * is active. A cut also removes the selected columns from the mask image before the shared cut
 * logic runs.
 */
package com.ralrino.ui;

import com.ralrino.dao.RecordType;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.player.PlayListener;
import com.ralrino.record.StreamProcessor;
import com.ralrino.service.EditorService;
import com.ralrino.ui.converters.DurationConverter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ITimeValue;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.Utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EditAudioController extends MediaEditorController {

    /**
     * Fill colour for the base bands and the waveform paths; after subtraction the waveform area
     * becomes the transparent part of the mask.
     */
    public static final Color BACKGROUND_COLOR = Color.WHITE;

    /**
     * Half of the gap between the two base bands, so the bands are separated by 2 pixels around
     * the middle line.
     */
    public static final int VISUALIZER_PADDING = 1;

    /**
     * The visualizer is drawn twice as wide as the slider pane; when scrollable, the mask view
     * scales it back down to the pane width.
     */
    public static final int VISUALIZER_ZOOM = 2;

    /**
     * Divisor in getShape: an averaged magnitude equal to it reaches half the slider background
     * height, and larger values go past that.
     */
    public static final short MAX_VALUE = 0x1FFF;
    private static final Logger LOGGER = Logger.getLogger(EditAudioController.class);

    @FXML
    private HBox playSliderContainerBox;

    @FXML
    private Pane rangeBarPane;

    @FXML
    private ImageView maskView;

    @FXML
    private Pane lowThumbSeparatorPane;

    @FXML
    private Pane highThumbSeparatorPane;

    @FXML
    private Pane playThumbSeparatorPane;

    @Autowired
    private ScheduledExecutorService taskExecutor;

    @Autowired
    private EditorService editorService;

    @Autowired
    private DurationConverter durationConverter;

    /**
     * Maps each slider thumb to the separator line that follows it.
     */
    private Map<Pane, Pane> thumbSeparators;

    private BooleanProperty visualizingProperty;

    private BufferedImage visualizerImage;

    @Override
    public RecordType getType() {
        return RecordType.Audio;
    }

    @Override
    public String getTitleId() {
        return "button.edit.audio";
    }

    /**
     * Created lazily; the low and high entries are rewritten on every call with put, but the play
     * thumb is only added once through putIfAbsent.
     */
    public Map<Pane, Pane> getThumbSeparators() {
        if(thumbSeparators == null) {
            thumbSeparators = new HashedMap<>();
        }

        if(getLowThumb() != null) {
            thumbSeparators.put(getLowThumb(), lowThumbSeparatorPane);
        }

        if(getHighThumb() != null) {
            thumbSeparators.put(getHighThumb(), highThumbSeparatorPane);
        }

        if(getPlayThumb() != null) {
            thumbSeparators.putIfAbsent(getPlayThumb(), playThumbSeparatorPane);
        }

        return thumbSeparators;
    }

    /**
     * Converts the microsecond duration to a sample count at the metadata sample rate, e.g.
     * 2,000,000 µs at 8000 Hz gives 16000; returns 0 without metadata.
     */
    public long getDurationInSamples() {
        if(getMetadata() != null) {
            return Utils.timeValueToSamples(ITimeValue.make(getDuration(), ITimeValue.Unit.MICROSECONDS), getMetadata().getSampleRate());
        }

        return 0;
    }

    public int getSamplesPerPixel() {
        // Division is done in double and floored at the end; e.g. 16000 samples over an 800 px
        // visualizer with 2 channels gives 20 × 2 = 40.
        return (int) Math.floor(getDurationInSamples() / getVisualizerBounds().getWidth() * getMetadata().getChannels());
    }

    public Rectangle getVisualizerBounds() {
        Pane pane = getSliderPane();
        // Placed at the slider pane's layout position but with width multiplied by
        // VISUALIZER_ZOOM.
        return new Rectangle(pane.getLayoutX(), pane.getLayoutY(), pane.getWidth() * VISUALIZER_ZOOM, pane.getHeight());
    }

    private void setVisualizer(Shape visualizer) {
        // A transparent fill keeps the snapshot clear outside the shape, so only the white bands
        // stay opaque in the mask.
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);

        setVisualizer(SwingFXUtils.fromFXImage(visualizer.snapshot(params, null), null));
    }

    public BufferedImage getVisualizerImage() {
        return visualizerImage;
    }
    private void setVisualizer(BufferedImage visualizer) {
        // The stored image is the mirrored one, so cutVisualization later works on what is
        // actually shown.
        visualizerImage = mirror(visualizer);
        maskView.setImage(SwingFXUtils.toFXImage(visualizerImage, null));

        // After this the fit height no longer follows the slider pane height and keeps its last
        // value.
        maskView.fitHeightProperty().unbind();
    }

    public BooleanProperty visualizingProperty() {
        // Created lazily as false; buttons bind to it and visualize() checks it, so it must exist
        // before those bindings.
        if(visualizingProperty == null) {
            visualizingProperty = new SimpleBooleanProperty(false);
        }
        return visualizingProperty;
    }

    public boolean isVisualizing() {
        return visualizingProperty().getValue();
    }

    public void setVisualizing(boolean isVisualizing) {
        visualizingProperty().setValue(isVisualizing);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // Cleared before the button bindings below read it.
        setVisualizing(false);

        //Set the play panel title Label parent as draggable
        setDraggable(getTitleLabel().getParent());

        //set panel width as prefered
        getEditPanel().setPrefWidth(790);

        // Lets mouse events pass through the mask to the slider beneath.
        maskView.setMouseTransparent(true);

        if (isScrollable()) {
            getSliderPane().prefHeightProperty().unbind();
            getSliderPane().setPrefHeight(220);

            //ZoomOut is disabled at minimal width or while visualizing
            getZoomOutButton().disableProperty().bind(
                    prefSliderWidthProperty().lessThanOrEqualTo(minSliderWidthProperty()).or(visualizingProperty())
            );

            // Zoom changes the slider width, while a run takes its samples-per-pixel value only
            // once at start, so zoom stays off during a run.
            getZoomInButton().disableProperty().bind(visualizingProperty());

            //Prefered width for scroll pane
            getScrollPane().prefWidthProperty().bind(getEditPanel().widthProperty().subtract(getPlayButton().widthProperty()));

            // The double-width mask image is scaled to the pane size.
            maskView.fitHeightProperty().bind(getSliderPane().heightProperty());
            maskView.fitWidthProperty().bind(getSliderPane().widthProperty());
            maskView.setSmooth(true);
        }

        //set the top position of the playAll button (center it)
        getPlayAllButton().layoutYProperty().bind(getSlider().layoutYProperty().add(getSlider().heightProperty().divide(2).subtract(getPlayAllButton().heightProperty().divide(2))));

        //set the top position of the Stop button (center it)
        getStopButton().layoutYProperty().bind(getSlider().layoutYProperty().add(getSlider().heightProperty().divide(2).subtract(getStopButton().heightProperty().divide(2))));

        //set the position of the saving Label (center)
        getSavingLabel().layoutXProperty().bind(getEditPanel().layoutXProperty().add(getEditPanel().widthProperty().divide(2).subtract(getSavingLabel().widthProperty().divide(2))));
        getSavingLabel().layoutYProperty().bind(getSlider().layoutYProperty().add(getSlider().heightProperty().divide(2).subtract(getSavingLabel().heightProperty().divide(2))));

        // Cut needs a non-empty selection and no running visualization, since cutVisualization
        // edits the same image the task replaces.
        getCutButton().disableProperty().bind(getSelectedPart().emptyProperty().or(visualizingProperty()));
    }


    @Override
    protected void initSlider() {
        super.initSlider();

        // Separators and range pane are only bound once the range bar and both range thumbs exist.
        if(getRangeBar() != null && getLowThumb() != null && getHighThumb() != null) {
            for (Pane thumb : getThumbSeparators().keySet()) {
                Pane separator = getThumbSeparators().get(thumb);
                // Any move of a separator repositions the thumb labels, since their height depends
                // on the separator position.
                separator.boundsInParentProperty().addListener((observable, oldValue, newValue) -> setLabelPositionInSlider());
                // Centres each separator horizontally on its thumb.
                separator.layoutXProperty().bind(thumb.layoutXProperty().add(thumb.widthProperty().divide(2)));
                separator.layoutYProperty().bind(getSliderBackgroundPane().layoutYProperty());
                separator.prefHeightProperty().bind(getSliderBackgroundPane().heightProperty());

                separator.visibleProperty().bind(thumb.visibleProperty());
            }

            // The range pane starts half a low thumb to the left and is widened by half of each
            // thumb, so it spans from thumb centre to thumb centre.
            rangeBarPane.layoutXProperty().bind(getRangeBar().layoutXProperty().subtract(getLowThumb().widthProperty().divide(2)));
            rangeBarPane.layoutYProperty().bind(getSlider().layoutYProperty().add(getSlider().heightProperty().divide(2).subtract(getPlayProgressPane().heightProperty().divide(2))));
            rangeBarPane.prefHeightProperty().bind(getRangeBar().heightProperty());
            rangeBarPane.prefWidthProperty().bind(getRangeBar().widthProperty().add(getLowThumb().widthProperty().divide(2)).add(getHighThumb().widthProperty().divide(2)));

            // Redraws the base after the slider geometry it depends on is bound.
            resetVisualization();
        }
    }

    @Override
    public void onVideo(IVideoPicture video, long timestamp, MediaEditor player) {
        //Ignoring video frames
    }

    @Override
    public void onAudio(IAudioSamples audio, long timestamp, MediaEditor player) {
        // Playback callback: the timestamp is in microseconds and the label shows whole seconds,
        // updated on the FX thread.
        setTimestamp(timestamp);
        Platform.runLater(() -> setStartLabel(durationConverter.toString(timestamp / MICROS_IN_SECOND)));
    }

    @Override
    protected void setLabelPositionInSlider(Pane thumb, Label label) {
        super.setLabelPositionInSlider(thumb, label);

        //Set the height accordinly to label size and thumb separator layout
        label.setLayoutY(getThumbSeparators().get(thumb).getLayoutY() - label.getHeight() - 6);
    }

    /**
     *
     * @return base visualizer
     */
    private Shape getVisualizeBase() {
        // Two full-width bands with a gap in the middle; e.g. height 220 gives a top band of 109
        // px and a bottom band starting at y 111.
        Rectangle background = getVisualizerBounds();
        Rectangle part1 = new Rectangle(background.getX(), background.getY(), background.getWidth(), background.getHeight() / 2 - VISUALIZER_PADDING);
        Rectangle part2 = new Rectangle(background.getX(), background.getY() + background.getHeight() / 2 + VISUALIZER_PADDING , background.getWidth(), background.getHeight() / 2 - VISUALIZER_PADDING);

        Shape base = Shape.union(part1, part2);

        base.setFill(BACKGROUND_COLOR);

        return base;
    }

    /**
     * Set visualizer to the base layer
     */
    public void resetVisualization() {
        // Goes through the Shape overload, so the base is snapshotted and mirrored like any
        // waveform.
        setVisualizer(getVisualizeBase());
    }


    /* Get visualizer for a part  */
    private Shape getShape(List<Short> samples, short maxValue, long length, long timestamp) {
        // Consumes one sample per pixel column from the front of the list, removing it; when the
        // list runs out, the last offset is repeated, or 0 if none was read.
        Rectangle bounds = getVisualizerBounds();
        int height = bounds.heightProperty().intValue();
        double width = bounds.getWidth();

        int middle = height / 2;

        // Maps time to pixels; e.g. slider max 60,000,000, width 800, timestamp 15,000,000 and
        // length 7,500,000 give start 200 and end 300.
        double start = timestamp / getSlider().getMax() * width;
        double end = (timestamp + length) / getSlider().getMax() * width;

        Path pathTop = new Path();
        double yOffset = 0;
        pathTop.getElements().add(new MoveTo(start, middle));

        for (double i = Math.floor(start); i < Math.floor(end); i ++) {
            if (!samples.isEmpty()) {
                short sample = samples.remove(0);
                // Ratio of magnitude to maxValue; it is scaled by half the slider background
                // height, not the bounds height.
                double share = Math.abs((double) sample) / maxValue;

                yOffset = share * getSliderBackgroundPane().getHeight() / 2 ;
            }

            pathTop.getElements().add(new LineTo(bounds.getLayoutX() + i, bounds.getLayoutY() + middle - yOffset));
        }

        // Returns to the middle line at the end and closes the path, so the filled area lies
        // between the curve and the middle.
        pathTop.getElements().addAll(new LineTo(bounds.getLayoutX() + end, bounds.getLayoutY() + middle ), new ClosePath());

        pathTop.setFill(BACKGROUND_COLOR);

        return pathTop;
    }

    /**
     * Cut the selected visualization image part.
     */
    public void cutVisualization() {
        // Works in image pixels; e.g. width 800, slider max 60 s, low 15 s and high 30 s give
        // start 200 and end 400, leaving a 600 px image.
        BufferedImage visualizer = getVisualizerImage();

        double widthPart = visualizer.getWidth()  / getSlider().getMax();

        int start = (int)(widthPart * getSlider().getLowValue());
        int end = (int)(widthPart * getSlider().getHighValue());

        int width = visualizer.getWidth() - (end - start);

        // When the selection covers the whole width, nothing is left to keep and the blank base is
        // shown instead.
        if(width > 0) {
            BufferedImage cut = new BufferedImage(width, visualizer.getHeight(), visualizer.getType());

            Graphics graphics = cut.getGraphics();

            int leftWidth = start;
            int rightWidth = visualizer.getWidth() - end;

            BufferedImage left = leftWidth > 0 ? crop(visualizer, new java.awt.Rectangle(0, 0, leftWidth, visualizer.getHeight())) : null;
            BufferedImage right = rightWidth > 0 ? crop(visualizer, new java.awt.Rectangle(end, 0, rightWidth, visualizer.getHeight())) : null;

            if(left != null) {
                graphics.drawImage(left, 0, 0, left.getWidth(), left.getHeight(), null);
            }
            if(right != null) {
                // The right part is drawn directly after the left part, closing the gap left by
                // the removed columns.
                graphics.drawImage(right, leftWidth, 0, right.getWidth(), right.getHeight(), null);
            }

            graphics.dispose();

            setVisualizer(cut);
        } else {
            setVisualizer(getVisualizeBase());
        }
    }

    /**
     * Crops an image
     */
    public BufferedImage crop(BufferedImage src, java.awt.Rectangle rect)
    {
        // The result has the rectangle's size and the source's image type; the region is copied
        // through the source-coordinate form of drawImage.
        BufferedImage dest = new BufferedImage(rect.width, rect.height, src.getType());
        Graphics g = dest.getGraphics();

        g.drawImage(src, 0, 0, rect.width, rect.height, rect.x, rect.y, rect.x + rect.width, rect.y + rect.height, null);
        g.dispose();

        return dest;
    }

    /**
     * Flip the top half of the image and append it below
     */
    private BufferedImage mirror(BufferedImage image) {
        // Images with both sides of at most one pixel are returned as they are.
        if(image.getHeight() <= 1 && image.getWidth() <= 1)
            return image;

        BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());

        Graphics2D graphics = newImage.createGraphics();

        // Only the top half (height / 2, rounded down) is kept; the lower half of the input is
        // replaced by its reflection, e.g. height 220 gives rows 0–109 plus a flipped copy at
        // 110–219.
        BufferedImage topImage = crop(image, new java.awt.Rectangle(0, 0, image.getWidth(), image.getHeight() / 2));
        BufferedImage bottomImage = flip(topImage);

        graphics.drawImage(topImage, 0, 0, null);
        graphics.drawImage(bottomImage, 0, topImage.getHeight(), null);

        graphics.dispose();

        return  newImage;
    }

    /**
     * Flip the image vertically
     */
    private BufferedImage flip(BufferedImage image) {
        // Translate then scale, applied to a point, maps y to height − y, e.g. row 0 goes to the
        // bottom edge.
        AffineTransform transform = new AffineTransform();
        transform.concatenate(AffineTransform.getScaleInstance(1, -1));
        transform.concatenate(AffineTransform.getTranslateInstance(0,  -image.getHeight()));

        return  transform(image, transform);
    }

    /**
     * Transform an image
     */
    private BufferedImage transform(BufferedImage image, AffineTransform transform) {
        // Draws into a new image of the same size and type with the transform applied to the
        // graphics.
        BufferedImage newImage = new BufferedImage(image.getWidth(), image.getHeight(), image.getType());

        Graphics2D graphics = newImage.createGraphics();

        graphics.transform(transform);
        graphics.drawImage(image, 0, 0, null);
        graphics.dispose();

        return  newImage;
    }

    /**
     * Synchronized together with the flag check, so overlapping calls start at most one task.
     */
    public synchronized void visualize() {
        if(isVisualizing())
            return;

        setVisualizing(true);

        taskExecutor.submit(
                () -> {

                    // Waits in 10 ms steps until the slider background has been laid out, since
                    // the per-pixel sample count depends on its width; it stops early if the flag
                    // is cleared.
                    while(isVisualizing() && getSliderBackgroundPane().getWidth() <= 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // The reset runs on the FX thread because it updates the mask view.
                    Platform.runLater(this::resetVisualization);

                    StopWatch watch = new StopWatch();

                    // Property objects serve as mutable holders that the listener and lambdas can
                    // change, since captured locals must be effectively final.
                    LongProperty length = new SimpleLongProperty(0);
                    LongProperty lastTimestamp = new SimpleLongProperty(0);

                    ObjectProperty<Shape> shapeProperty = new SimpleObjectProperty<>();

                    List<Short> samples = new ArrayList<>();

                    // Computed once from the current width and used for the whole run.
                    int samplesPerPixel = getSamplesPerPixel();

                    watch.start();

                    LOGGER.info("Started visualization with " + samplesPerPixel + " samples per pixel");

                    try {
                        // Any failure while reading is logged and clears the flag; the drawing of
                        // remaining data below still runs.
                        editorService.readSilent(getFile(), getParts(), null, getCall().getDate(), new PlayListener() {
                            @Override
                            public void onVideo(IVideoPicture video, long timestamp, MediaEditor player) {
                                //Video frames skipped
                            }

                            @Override
                            public void onAudio(IAudioSamples audio, long timestamp, MediaEditor player) {
                                byte[] bytes = audio.getData().getByteArray(0, audio.getSize());
                                // Raw bytes are converted to 16-bit samples according to the
                                // file's audio format.
                                short[] shorts = StreamProcessor.toShort(bytes, bytes.length, getMetadata().getAudioFormat());

                                //trying compressing samples to fit visualized interval size

                                for (short number : shorts) {
                                    // Sum and count are listener fields, so a group that is not
                                    // yet full carries over to the next audio chunk; e.g. with 40
                                    // per pixel, 100 samples give 2 averages and 20 carry over.
                                    sum += Math.abs(number);
                                    count++;

                                    if (count == samplesPerPixel) {
                                        short sample = (short) Math.floor(sum / count);
                                        samples.add(sample);

                                        count = 0;
                                        sum = 0;
                                    }
                                }

                                // Adds the chunk's duration in microseconds to the time not yet
                                // drawn.
                                length.setValue(length.get() + Utils.samplesToTimeValue(audio.getNumSamples(), audio.getSampleRate()).get(ITimeValue.Unit.MICROSECONDS));

                                // Draws a step once pending time exceeds a tenth of the slider
                                // max, which gives about ten incremental updates.
                                if (length.get() > getSlider().getMax() / 10) {
                                    StopWatch shapeWatch = new StopWatch();
                                    shapeWatch.start();
                                    Shape shape = getShape(samples, MAX_VALUE, length.get(), lastTimestamp.get());

                                    if (shapeProperty.get() == null) {
                                        shapeProperty.setValue(shape);
                                    } else {
                                        // Steps are merged so each update shows all waveform drawn
                                        // so far.
                                        shapeProperty.setValue(Shape.union(shapeProperty.get(), shape));
                                    }

                                    // Subtracting from the base makes the waveform transparent in
                                    // the white mask.
                                    Shape result = Shape.subtract(getVisualizeBase(), shapeProperty.get());
                                    result.setFill(BACKGROUND_COLOR);

                                    LOGGER.info("Get shape for timestamp " + lastTimestamp.get() + " with length " + length.get() + ": " + shapeWatch.getTime());

                                    // The next step starts from this chunk's timestamp, and the
                                    // pending time is reset.
                                    lastTimestamp.setValue(audio.getTimeStamp());
                                    length.set(0);

                                    // Each update is pushed to the FX thread through its own
                                    // captured result.
                                    Platform.runLater(() -> setVisualizer(result));
                                }
                            }

                            @Override
                            public void onEnd() {

                            }

                            private double sum = 0d;
                            private long count = 0;
                        });
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                        Platform.runLater(() -> setVisualizing(false));
                    }

                    // Draws the time left after the last step in the same way; samples still in an
                    // unfinished per-pixel group are not drawn.
                    if (length.get() > 0) {
                        Shape shape = getShape(samples, MAX_VALUE, length.get(), lastTimestamp.get());
                        if (shapeProperty.get() != null) {
                            shape = Shape.union(shapeProperty.get(), shape);
                        }
                        Shape result = Shape.subtract(getVisualizeBase(), shape);
                        result.setFill(BACKGROUND_COLOR);

                        Platform.runLater(() -> setVisualizer(result));
                    }

                    LOGGER.info("Visualize (" + getSamplesPerPixel() + " samples per pixel): " + watch.getTime());

                    // Cleared on the FX thread whatever the outcome, which enables the zoom and
                    // cut buttons again.
                    Platform.runLater(() -> setVisualizing(false));
                }
        );
    }

    /**
     * Load the file and start generate visualizer
     */
    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);
        // Shows the blank base at once, then starts the background waveform run.
        resetVisualization();
        visualize();
    }

    /**
     * Cut the selected part of the visualizer too
     */
    @Override
    public void cut() {
        // cutVisualization uses the slider's current low and high values, so it runs first, before
        // super.cut() acts on the same selection.
        cutVisualization();
        super.cut();
    }

    @Override
    protected MediaEditorController.SliderHelper getSliderHelper() {
        // Created lazily into the inherited field.
        if(sliderHelper  == null)
            sliderHelper = new SliderHelper();
        return sliderHelper;
    }

    /**
     * Differs from the base helper only in the play thumb offset.
     */
    class SliderHelper extends MediaEditorController.SliderHelper {

        @Override
        protected double getPlayThumbOffset() {
            return 2;
        }
    }
}
