/*
 * Shows a video's frames with emotion curves overlaid, and lets the user pick a segment on a range
 * slider lined up under them. setFile loads the video, builds a VideoHelper that snaps slider ends
 * to keyframes, opens a LogReader when the detector has already processed the file, resets the
 * slider and calls initChart. initChart rebuilds two stacked charts on one shared pair of axes: an
 * area chart for the curves and a line chart for markers. Preview frames are rendered on
 * taskExecutor and handed back through setImage and show(Image). showingProperty lets only one
 * render run at a time and replays the newest requested timestamp once it finishes.
 */
package com.ralrino.ui;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.editor.VideoHelper;
import com.ralrino.service.EditorService;
import com.ralrino.service.emotion.Emotions;
import com.ralrino.service.emotion.EmotionsDetector;
import com.ralrino.service.emotion.Expressions;
import com.ralrino.service.emotion.FrameData;
import com.ralrino.service.emotion.LineChartWithMarkers;
import com.ralrino.service.emotion.LogReader;
import com.ralrino.service.emotion.LogReaderImpl;
import com.ralrino.tools.ImageUtils;
import com.ralrino.ui.converters.DurationConverter;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Font;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Editor controller showing emotion charts for a video
 */
@Component
public class EditEmotionsController extends MediaEditorController
{
    /**
     * Smallest gap between a requested timestamp and the last shown one that starts a new render
     * in show(long); smaller moves are dropped.
     */
    private static final int MIN_INTERVAL = 100;
    /**
     * Pixel offset taken off every mouse X inside the chart stack before it becomes a slider
     * position or marker value, for both drag selection and the hover marker.
     */
    private static final double CORRECTION = 43;
    /**
     * Divisor that turns the frame count into the X tick unit: 950 frames give a tick unit of 950
     * / 19 = 50.
     */
    private static final double FRAMES_IN_TICK = 19;

    /**
     * Line chart that carries the markers; initChart replaces it on every call, and it always sits
     * above areaChart in the stack.
     */
    private LineChartWithMarkers emotion;
    private NumberAxis yAxis;
    private NumberAxis xAxis;

    @FXML private CheckBox cbAttitude;
    @FXML private CheckBox cbAttention;
    @FXML private CheckBox cbJoy;
    @FXML private CheckBox cbContDisg;

    @FXML private AreaChart areaChart;
    @FXML private StackPane stackpane;
    @FXML private Label emotionsCheckbox;
    @FXML private ScrollPane scrollStackPane;
    @FXML private Button closeButton;

    @FXML private Label currentLabel;

    @FXML protected Button addTextButton;
    @FXML protected Button addAudioButton;

    @FXML private ImageView imageView;

    @FXML private CheckBox subtitlesBox;
    @FXML private Pane subtitlesSeparatorPane;
    @FXML private CheckBox keepOriginalBox;

    @FXML private Pane imagePane;

    @Autowired private EditorService editorService;
    @Autowired private LocaleMessageSource messageSource;
    @Autowired private ScheduledExecutorService taskExecutor;

    @Autowired private StageFactory stageFactory;
    @Autowired private ButtonFactory buttonFactory;

    @Autowired private DurationConverter durationConverter;


    private VideoHelper videoHelper;

    /**
     * Fewest pixels per plotted point; when the panel gives each frame less room than this,
     * initChart averages frames in buckets.
     */
    @Value("${emotions.smoothing}")
    private Integer smoothingCoefficient;

    @Autowired(required = false)
    private EmotionsDetector emotionsDetector;

    private static final Logger LOGGER = Logger.getLogger(EditVideoController.class);

    private Image image;
    private File audioFile;
    /**
     * Created lazily by showingProperty(); its listener replays a pending render when a render
     * ends.
     */
    private BooleanProperty showingProperty;

    /**
     * Null when the video has no emotion log; initChart and the slider listeners then return
     * without drawing.
     */
    private LogReader logReader;

    /**
     * Drag state for the chart stack: set on primary press, cleared on primary release, with the
     * press X kept in firstXValue.
     */
    private Boolean isMousePressed = false;
    private Double firstXValue = 0.0;

    /**
     * Follows the mouse pointer; its X drives the time label through onCurrentTimeValueChange.
     */
    private XYChart.Data<Number, Number> currentTimeMarker;
    private XYChart.Data<Number, Number> verticalMarker;
    /**
     * Range marker whose X holds the slider's low end and whose Y holds its high end, both in
     * chart X units; Y is not a chart value.
     */
    private XYChart.Data<Number, Number> verticalRangeMarker;

    @Override
    public RecordType getType()
    {
        return RecordType.Video;
    }

    @Override
    public String getTitleId()
    {
        return "editor.edit.emotions";
    }

    @Override
    public boolean isEmbed()
    {
        // True when the subtitles box is ticked, the same flag show(long) passes to the capture
        // call.
        return subtitlesBox.isSelected();
    }

    @Override
    public boolean keepOriginal()
    {
        // False when the layout has no keep-original box.
        return keepOriginalBox != null && keepOriginalBox.isSelected();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        super.initialize(location, resources);

        // Adding audio or text stays disabled while no part is selected.
        addAudioButton.disableProperty().bind(getSelectedPart().emptyProperty());
        addTextButton.disableProperty().bind(getSelectedPart().emptyProperty());

        // The chart scroll pane and the slider scroll pane share one horizontal position, and only
        // the chart pane shows a scroll bar, so both scroll together.
        scrollStackPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollStackPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        getScrollPane().setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollStackPane.hvalueProperty().bindBidirectional(getScrollPane().hvalueProperty());

        // Keeps the chart stack 45 px wider than the slider pane, tracking resizes.
        stackpane.prefWidthProperty().bind(getSliderPane().widthProperty().add(45));

        // Only the painted chart nodes catch mouse events, not the stack's empty bounds.
        stackpane.setPickOnBounds(false);

        verticalMarker = new XYChart.Data<>(0.0, 0.0);

        getPlayThumb().layoutXProperty().addListener((observable, oldValue, newValue) ->
        {
            verticalMarker.XValueProperty().setValue(newValue.doubleValue() + getPlayThumb().getWidth() / 4);
        });

        verticalRangeMarker = new XYChart.Data<>(getSlider().getLowValue(), getSlider().getHighValue());

        verticalMarker = new XYChart.Data<>(0.0, 0.0);

        getPlayThumb().layoutXProperty().addListener((observable, oldValue, newValue) ->
        {
            verticalMarker.XValueProperty().setValue(newValue.doubleValue() + getPlayThumb().getWidth() / 4);
        });

        verticalRangeMarker = new XYChart.Data<>(getSlider().getLowValue(), getSlider().getHighValue());

        // When the title label sits in the image pane it is hidden as soon as the slider is
        // dragged; otherwise its parent can be dragged around.
        if (imagePane.getChildren().contains(getTitleLabel()))
        {
            getSlider().setOnMouseDragged(event -> getTitleLabel().setVisible(false));
        } else
        {
            setDraggable(getTitleLabel().getParent());
        }

        // The saving indicator stays centred in the image pane and shows only while saving and not
        // playing.
        if (getSavingImage() != null)
        {
            getSavingImage().visibleProperty().bind(playingProperty().not().and(getSavingProperty()));
            getSavingImage().layoutXProperty()
                    .bind(imagePane.widthProperty().divide(2).subtract(getSavingImage().widthProperty().divide(2)));
            getSavingImage().layoutYProperty()
                    .bind(imagePane.heightProperty().divide(2).subtract(getSavingImage().heightProperty().divide(2)));
        }

        // The series are filtered by these checkboxes when the chart is built, so any toggle must
        // rebuild the whole chart.
        EventHandler<ActionEvent> cbHandler = event -> initChart();


        cbAttitude.setOnAction(cbHandler);
        cbAttention.setOnAction(cbHandler);
        cbJoy.setOnAction(cbHandler);
        cbContDisg.setOnAction(cbHandler);

        subtitlesBox.maxWidthProperty().bind(getEditPanel().prefWidthProperty().divide(3));
        // The subtitles box leaves the layout when hidden and is hidden whenever it is disabled;
        // the separator below follows it.
        subtitlesBox.managedProperty().bind(subtitlesBox.visibleProperty());
        subtitlesBox.visibleProperty().bind(subtitlesBox.disabledProperty().not());

        if (subtitlesSeparatorPane != null)
        {
            subtitlesSeparatorPane.visibleProperty().bind(subtitlesBox.visibleProperty());
            subtitlesSeparatorPane.managedProperty().bind(subtitlesSeparatorPane.visibleProperty());
        }

        toUpperCase(emotionsCheckbox);

        closeButton.setPadding(new Insets(10, 20, 0, 0));

        // Only the first primary press records the start X; the flag blocks a second press from
        // moving it until release.
        stackpane.setOnMousePressed(event -> {
            if (!isMousePressed && event.getButton().equals(MouseButton.PRIMARY))
            {
                firstXValue = event.getX() - CORRECTION;
                isMousePressed = !isMousePressed;
            }

        });

        // On release, both pointer positions become slider values in proportion to slider width,
        // with the smaller one as low. For example, width 1000 px, max 60000, press at 250 and
        // release at 100 give low 6000 and high 15000.
        stackpane.setOnMouseReleased(event -> {
            if (isMousePressed && event.getButton().equals(MouseButton.PRIMARY))
            {
                Double secondXValue = event.getX() - CORRECTION;

                if (secondXValue > firstXValue)
                {
                    getSlider().setLowValue(getSlider().getMax() * (firstXValue / getSlider().getWidth()));
                    getSlider().setHighValue(getSlider().getMax() * (secondXValue / getSlider().getWidth()));
                }
                else
                {
                    getSlider().setLowValue(getSlider().getMax() * (secondXValue / getSlider().getWidth()));
                    getSlider().setHighValue(getSlider().getMax() * (firstXValue / getSlider().getWidth()));
                }

                isMousePressed = !isMousePressed;
            }
        });

        currentTimeMarker = new XYChart.Data<>(0.0, 0.0);

        // Stores the pointer's corrected pixel X in the marker as is; the listener below positions
        // the label and converts it to a time.
        stackpane.setOnMouseMoved(event -> {
            currentTimeMarker.XValueProperty().setValue(event.getX() - CORRECTION);
        });

        currentTimeMarker.XValueProperty().addListener((observable, oldValue, newValue) ->
          onCurrentTimeValueChange(observable, oldValue, newValue));

        setInitialized(true);
    }

    private void onCurrentTimeValueChange(ObservableValue<? extends Number> observable,
                                          Number oldValue, Number newValue)
    {
        // Centres the label vertically in the slider pane's space not taken by the play thumb,
        // lifted 9 px, and centres it horizontally on the pointer.
        currentLabel.setLayoutY((getSliderPane().getHeight() - getPlayThumb().getHeight() - currentLabel.getHeight()) / 2 - 9);
        currentLabel.setLayoutX(newValue.doubleValue() - currentLabel.getWidth() / 2 + 2);
        // The time is duration × x / slider pane width in integer arithmetic, then turned into
        // seconds: duration 1200 units, width 600 px and x 150 give 300 units.
        currentLabel.setText(durationConverter.toString(Metadata.TIME_UNIT.toSeconds(getDuration() *
                newValue.longValue() / (long) (getSliderPane().getWidth()))));
    }

    private void initChart()
    {
        // Old charts are removed first so repeated calls never stack copies; without a log, the
        // stack is left empty.
        stackpane.getChildren().removeAll(areaChart, emotion);

        if (logReader == null)
        {
            return;
        }

        xAxis = new NumberAxis();
        initAxis(xAxis);
        // The X axis runs in frame timestamps up to the last frame's timestamp, with auto-ranging
        // off.
        xAxis.setUpperBound(logReader.getFrames()[logReader.getFrames().length - 1].getTimestamp());
        xAxis.setTickUnit(logReader.getFrames().length / FRAMES_IN_TICK);
        xAxis.setPrefHeight(5);

        // Emotion values are drawn on a fixed range from -1 to 1 with one tick per unit.
        yAxis = new NumberAxis(-1, 1, 1);

        yAxis.setTickLabelFont(new Font(12));
        yAxis.setMinorTickVisible(false);

        emotion = new LineChartWithMarkers<>(xAxis, yAxis);
        emotion.setCreateSymbols(false);
        initPlot(emotion);

        // Both charts share the same axis objects, so their curves and markers line up when
        // stacked.
        areaChart = new AreaChart(xAxis, yAxis);
        initPlot(areaChart);
        areaChart.setCreateSymbols(false);

        XYChart.Series attention = new XYChart.Series();
        attention.setName("Attention");

        XYChart.Series joy = new XYChart.Series();
        joy.setName("Joy");

        XYChart.Series contDisg = new XYChart.Series();
        contDisg.setName("Contempt/Disgust");

        XYChart.Series attitude = new XYChart.Series();
        attitude.setName("Attitude");

        // Pixels available per frame. When this is under smoothingCoefficient, frames are grouped:
        // width 800 and 1600 frames give 0.5 px per frame, and a coefficient of 2 makes step =
        // round(2 / 0.5) = 4.
        Double scale = getEditPanel().getPrefWidth() / logReader.getFrames().length;

        Integer step = 1;

        if (scale < smoothingCoefficient)
        {
            step = Math.toIntExact(Math.round(smoothingCoefficient / scale));
        }

        for (int i = 0; i < logReader.getFrames().length; i += step)
        {
            // The last bucket shrinks to the frames that remain: with 1601 frames and step 4, the
            // bucket at i = 1600 holds one frame, and the loop then ends.
            if (i + step - 1 >= logReader.getFrames().length)
            {
                step = logReader.getFrames().length - i;
            }

            Double attentionValue = 0.0;
            Double joyValue = 0.0;
            Double contDisgValue = 0.0;
            Double attitudeValue = 0.0;

            for (int j = i; j <= i + step - 1; j++)
            {
                FrameData frame = logReader.getFrames()[j];

                // Only the first detected face counts. Frames without a face add nothing but still
                // count in the divisor, so they pull the average toward zero.
                if (frame.getFaces().length > 0)
                {
                    Emotions emotions = frame.getFaces()[0].getEmotions();
                    Expressions expressions = frame.getFaces()[0].getExpressions();

                    attentionValue += expressions.getAttention();
                    joyValue += emotions.getJoy();
                    // The contempt/disgust curve is the mean of the two values for each frame.
                    contDisgValue += (emotions.getContempt() + emotions.getDisgust()) / 2;
                    attitudeValue += emotions.getValence();
                }
            }

            // Each averaged point is placed at the timestamp of its bucket's first frame.
            FrameData frame = logReader.getFrames()[i];

            if(cbAttention.isSelected())
            {
                attention.getData().add(new XYChart.Data(frame.getTimestamp(), attentionValue / step));
            }
            if(cbJoy.isSelected())
            {
                joy.getData().add(new XYChart.Data(frame.getTimestamp(), joyValue / step));
            }
            if(cbContDisg.isSelected())
            {
                contDisg.getData().add(new XYChart.Data(frame.getTimestamp(), contDisgValue / step));
            }
            if(cbAttitude.isSelected())
            {
                attitude.getData().add(new XYChart.Data(frame.getTimestamp(), attitudeValue / step));
            }
        }

        // All four series go in even when unticked; unticked ones simply have no points.
        areaChart.getData().add(attention);
        areaChart.getData().add(joy);
        areaChart.getData().add(contDisg);

        // Markers are attached to the line chart, which is added to the stack last so it draws on
        // top of the area chart.
        emotion.addVerticalValueMarker(verticalMarker);
        emotion.addVerticalValueMarker(currentTimeMarker);
        emotion.addVerticalRangeMarker(verticalRangeMarker);

        areaChart.getData().add(attitude);

        stackpane.getChildren().add(areaChart);
        stackpane.getChildren().add(emotion);
    }

    /**
     * Axes are made invisible and fixed, so only the curves show and they keep the range initChart
     * set.
     */
    private void initAxis(NumberAxis axis)
    {
        axis.setMinorTickVisible(false);
        axis.setTickLabelsVisible(false);
        axis.setOpacity(0);
        axis.setAutoRanging(false);
        axis.setForceZeroInRange(false);
    }

    private void initPlot(XYChart chart)
    {
        // Both charts get the same height cap with no legend, so the stacked plots overlap
        // exactly.
        chart.setMaxHeight(175.0);
        chart.setLegendVisible(false);
    }

    @Override
    public void setFile(File file) throws IOException
    {
        // VideoHelper and the panel width read getMetadata(), so the superclass loads the file
        // first.
        super.setFile(file);

        setAudioFile(null);

        videoHelper = new VideoHelper(file, getMetadata());

        // Clearing the showing flag keeps a render left over from the previous file from blocking
        // show(long).
        setIsShowing(false);
        subtitlesBox.setSelected(false);

        if (keepOriginalBox != null)
        {
            keepOriginalBox.setSelected(false);
        }

        getEditPanel().setPrefWidth(Math.max(getMetadata().getWidth(), MIN_WIDTH));

        // Reset so a previous file's log is never charted for this one.
        logReader = null;

        if (emotionsDetector.hasVideoBeenProcessed(file))
        {
            logReader = new LogReaderImpl(emotionsDetector.getLogFilePath(file));
        }

        // Whenever either slider end moves, both range marker ends are rebound to value / max ×
        // last timestamp. For example, max 60000, low 6000 and a last timestamp of 30 give a
        // marker X of 3.
        getSlider().lowValueProperty().addListener((observable, oldValue, newValue) ->
        {
            if (logReader == null)
            {
                return;
            }

            verticalRangeMarker.XValueProperty().bind(
                    getSlider().lowValueProperty().divide(getSlider().getMax())
                            .multiply(logReader.getFrames()[logReader.getFrames().length - 1].getTimestamp()));

            verticalRangeMarker.YValueProperty().bind(
                    getSlider().highValueProperty().divide(getSlider().getMax())
                            .multiply(logReader.getFrames()[logReader.getFrames().length - 1].getTimestamp()));
        });

        getSlider().highValueProperty().addListener((observable, oldValue, newValue) ->
        {
            if (logReader == null)
            {
                return;
            }

            verticalRangeMarker.XValueProperty().bind(
                    getSlider().lowValueProperty().divide(getSlider().getMax())
                            .multiply(logReader.getFrames()[logReader.getFrames().length - 1].getTimestamp()));

            verticalRangeMarker.YValueProperty().bind(
                    getSlider().highValueProperty().divide(getSlider().getMax())
                            .multiply(logReader.getFrames()[logReader.getFrames().length - 1].getTimestamp()));
        });

        imagePane.setMinHeight(getMetadata().getHeight());
        // The slider is reset before the chart is built, and the range marker takes its values
        // from the slider listeners above.
        updateSlider();

        initChart();
    }

    private void writeTestFile() throws FileNotFoundException
    {
        PrintWriter writer = new PrintWriter("d:\\Callnote\\" + getFile().getName() + ".txt");

        for (int i = 0; i < logReader.getFrames().length; i++)
        {
            FrameData frame = logReader.getFrames()[i];

            if (frame.getFaces().length > 0)
            {
                Emotions emotions = frame.getFaces()[0].getEmotions();
                Expressions expressions = frame.getFaces()[0].getExpressions();

                writer.print(frame.getTimestamp() + ", ");

                writer.print(emotions.getAnger() + ", ");
                writer.print(emotions.getContempt() + ", ");
                writer.print(emotions.getDisgust() + ", ");
                writer.print(emotions.getEngagement() + ", ");
                writer.print(emotions.getFear() + ", ");
                writer.print(emotions.getJoy() + ", ");
                writer.print(emotions.getSadness() + ", ");
                writer.print(emotions.getSurprise() + ", ");
                writer.print(emotions.getValence() + ", ");

                writer.print(expressions.getSmile() + ", ");
                writer.print(expressions.getCheekRaise() + ", ");
                writer.print(expressions.getSmirk() + ", ");
                writer.print(expressions.getMouthOpen() + ", ");
                writer.print(expressions.getLipPucker() + ", ");
                writer.print(expressions.getLipPress() + ", ");
                writer.print(expressions.getLipSuck() + ", ");
                writer.print(expressions.getLipStretch() + ", ");
                writer.print(expressions.getAttention() + ", ");
                writer.print(expressions.getEyeWiden() + ", ");
                writer.print(expressions.getEyeClosure() + ", ");
                writer.print(expressions.getBrowRaise());

                writer.println();
            }
        }

        writer.flush();
        writer.close();
    }

    @Override
    public void updateSlider()
    {
        setSliderUpdating(true);

        // The slider spans the whole duration with a centred selection one fifth of it wide:
        // duration 100 gives low 40 and high 60.
        getSlider().setMin(0);
        getSlider().setMax(getDuration());
        getSlider().setHighValue((getSlider().getMax() / 2 + (getDuration() / 10)));
        getSlider().setLowValue((getSlider().getMax() / 2 - (getDuration() / 10)));
        getSlider().setLabelFormatter(durationConverter);
    }

    public void handleZoomOutButtonAction()
    {
        if (!isScrollable())
        {
            return;
        }

        // The width binding is dropped so the manual value holds; zooming out stops at the minimum
        // slider width, and the chart is rebuilt for the new width.
        prefSliderWidthProperty().unbind();
        prefSliderWidthProperty().setValue(Math.max(prefSliderWidthProperty().get() - ZOOM_STEP, minSliderWidthProperty().get()));

        initChart();
    }

    public void handleZoomInButtonAction()
    {
        if (!isScrollable())
        {
            return;
        }

        // Same as zoom out but growing by ZOOM_STEP with no upper limit.
        prefSliderWidthProperty().unbind();
        prefSliderWidthProperty().setValue(prefSliderWidthProperty().get() + ZOOM_STEP);

        initChart();
    }

    @Override
    public synchronized void show(long timestamp)
    {
        // While a render is running, only the newest timestamp is recorded; the showingProperty
        // listener renders it when the current render ends.
        if (isShowing())
        {
            setNextShownTimestamp(timestamp);
            return;
        }

        // Requests within MIN_INTERVAL of the last shown timestamp are dropped: last 1000, request
        // 1050 does nothing.
        if (Math.abs(timestamp - getLastShownTimestamp()) > MIN_INTERVAL)
        {
            setIsShowing(true);
            setLastShownTimestamp(timestamp);
            setNextShownTimestamp(timestamp);

            // The capture runs off the FX thread. A null image or any Throwable clears the flag
            // directly, which lets a pending timestamp render; a real image clears it later in
            // show(Image).
            taskExecutor.submit(() -> {
                try
                {
                    BufferedImage image = editorService.captureImageWithAppliedActions(getFile(), getCall().getMessages(), actionQueue, getCall().getDate(), subtitlesBox.isSelected(), timestamp);

                    if (image != null)
                    {
                        setImage(SwingFXUtils.toFXImage(image, null));
                    } else
                    {
                        setIsShowing(false);
                    }
                } catch (Throwable e)
                {
                    setIsShowing(false);
                    LOGGER.error(e);
                }
            });
        }
    }

    public void show(Image image)
    {
        // Layout changes must run on the FX thread; the showing flag is cleared only after the
        // image is placed, which releases the next queued render.
        Platform.runLater(() -> {

            int maxHeightValue = 350;
            // Images taller than 350 px are scaled to that height: 1280×720 gives a scale of about
            // 0.486 and a width of about 622.
            double scale = maxHeightValue / image.getHeight();

            if (image.getHeight() > maxHeightValue)
            {
                imagePane.setMinHeight(maxHeightValue);
                imagePane.setMinWidth(image.getWidth() * scale);
                getEditPanel().setPrefWidth(Math.max(image.getWidth() * scale, MIN_WIDTH));
                imagePane.setPrefHeight(imagePane.getMinHeight());
                imageView.setFitHeight(imagePane.getPrefHeight());
                imagePane.setPrefWidth(imagePane.getMinWidth());
                imageView.setFitWidth(imagePane.getPrefWidth());
                imageView.setImage(image);
                imageView.setX(imagePane.getPrefWidth() / 2 - (image.getWidth() * scale) / 2);
            } else
            {
                // Shorter images are shown at natural size, with the edit panel kept at least
                // MIN_WIDTH wide.
                imagePane.setMinHeight(image.getHeight());
                getEditPanel().setPrefWidth(Math.max(image.getWidth(), MIN_WIDTH));
                imagePane.setPrefHeight(imagePane.getMinHeight());
                imageView.setFitHeight(imagePane.getPrefHeight());
                imagePane.setPrefWidth(imagePane.getMinWidth());
                imageView.setFitWidth(imagePane.getPrefWidth());

                imageView.setImage(image);
                imageView.setX(imagePane.getWidth() / 2 - image.getWidth() / 2);
            }

            setIsShowing(false);
        });
    }

    @Override
    public File getAudioFile()
    {
        return audioFile;
    }

    public void setAudioFile(File audioFile)
    {
        this.audioFile = audioFile;
    }

    @Override
    public void setCall(Call call) throws IOException
    {
        super.setCall(call);
    }

    @Override
    public void close()
    {
        // While processing, closing asks first; OK stops processing, stops playback and closes,
        // and Cancel leaves the editor open.
        if (isProcessing())
        {
            showDialog(stageFactory.getDialog(getWindow(),
                    messageSource.getMessage("editor.close.warning"),
                    buttonFactory.getButton(messageSource.getMessage("button.ok"), true, event -> {
                        setIsProcessing(false);
                        stop(true);
                        super.close();
                    }),
                    buttonFactory.getButton(messageSource.getMessage("button.cancel"))));
        } else
        {
            stop(true);
            super.close();
        }
    }

    public void setImage(Image image)
    {
        // Keeps the image and lays it out through show(Image), which also ends the current render.
        this.image = image;
        show(image);
    }

    public boolean isShowing()
    {
        return showingProperty().getValue();
    }

    public void setIsShowing(boolean isShowing)
    {
        showingProperty().setValue(isShowing);
    }

    public BooleanProperty showingProperty()
    {
        if (showingProperty == null)
        {
            showingProperty = new SimpleBooleanProperty(false);
            // When a render ends and a different timestamp was asked for meanwhile, that one is
            // rendered next; equal timestamps stop the chain.
            showingProperty.addListener((observable, oldValue, isShowing) -> {
                if (!isShowing && getNextShownTimestamp() != getLastShownTimestamp())
                {
                    show(getNextShownTimestamp());
                }
            });
        }

        return showingProperty;
    }

    @Override
    protected void onHighSliderValueChange(ObservableValue<? extends Number> observable,
                                           Number oldValue, Number newValue)
    {
        // Each slider end is snapped to the nearest keyframe before the superclass sees it. A null
        // new value counts as 0; with no helper or a failed lookup, the superclass gets null.
        Long value = null;

        if (newValue == null)
        {
            newValue = 0;
        }

        try
        {
            if (videoHelper != null)
            {
                value = videoHelper.getNearestKeyframe(newValue.longValue());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onHighSliderValueChange(observable, oldValue, value);
    }

    @Override
    protected void onLowSliderValueChange(ObservableValue<? extends Number> observable,
                                          Number oldValue, Number newValue)
    {
        // Same keyframe snapping as the high end, applied to the low end.
        Long value = null;

        if (newValue == null)
        {
            newValue = 0;
        }

        try
        {
            if (videoHelper != null)
            {
                value = videoHelper.getNearestKeyframe(newValue.longValue());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        super.onLowSliderValueChange(observable, oldValue, value);
    }

    @Override
    public void onVideo(IVideoPicture video, long timestamp, MediaEditor player)
    {
        setTimestamp(timestamp);

        // The decoded frame becomes an FX image here, while the label and view updates are posted
        // to the FX thread; the label shows the timestamp divided by MICROS_IN_SECOND.
        this.image = SwingFXUtils.toFXImage(ImageUtils.convert(video), null);
        Platform.runLater(() -> setStartLabel(durationConverter.toString(timestamp / MICROS_IN_SECOND)));
        Platform.runLater(() -> imageView.setImage(image));
    }

    @Override
    public void onAudio(IAudioSamples audio, long timestamp, MediaEditor player)
    {

    }

    @Override
    protected boolean isBindPrefHeightOfRootPane()
    {
        return false;
    }

    public void handleAudioButtonAction(ActionEvent actionEvent)
    {

    }

    public void handleTitlesButtonAction(ActionEvent actionEvent)
    {

    }

    public void handleImageButtonAction(ActionEvent actionEvent)
    {

    }

}
