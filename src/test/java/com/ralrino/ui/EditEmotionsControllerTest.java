/*
 * Checks that the main window's emotions button is not visible, and that the emotions editor
 * charts a detector log. The Windows detector in the controller is swapped by reflection for
 * LogDetector, which finds a video's log beside the file. The first test writes such a log and
 * reads the attention series back out of the area chart. The second opens a video with no log and
 * expects no charts. Each test sets the detector field back to null in a finally block, even if an
 * assertion fails.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.TestMedia;
import com.ralrino.service.emotion.EmotionListener;
import com.ralrino.service.emotion.EmotionsDetector;
import com.ralrino.service.emotion.LineChartWithMarkers;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.Test;

class EditEmotionsControllerTest {

    @Test
    void theButtonIsHiddenOffWindowsAndTheEditorChartsTheDetectorsLog() throws Exception {
        Stage main = onFx(Stage::new);
        Node button = onFx(() -> {
            bean(StageFactory.class).getMainWindow(main).getLibraryTabButton().fire();
            // The library tab is opened first so that the button exists when looked up.
            return main.getScene().lookup("#affectivaButton");
        });
        assertFalse(onFx(button::isVisible));
        onFx(() -> {
            main.hide();
            return null;
        });

        Call call = EditorTests.call(RecordType.Video, "Call emotions.mp4", file -> TestMedia.video(file, 3));
        // Each sample takes three lines: its time in seconds, the number of faces, then the face's
        // values. The third sample has no face and an empty line.
        FileUtils.writeLines(new File(new LogDetector().getLogFilePath(call.getFile())), Arrays.asList(
                "0.0", "1", face(40),
                "1.0", "1", face(80),
                "2.0", "0", ""));
        EditEmotionsController editor = bean(EditEmotionsController.class);
        // The detector is replaced before the window is opened.
        Field detector = useLogDetector(editor);
        try {
            EditorTests.open(() -> bean(StageFactory.class).getEditEmotionsWindow(licenceStage(), call));
            StackPane charts = (StackPane) editor.getView().lookup("#stackpane");
            @SuppressWarnings("unchecked")
            AreaChart<Number, Number> area = onFx(() -> (AreaChart<Number, Number>) charts.getChildren().get(0));
            List<Number> attention = onFx(() -> area.getData().stream().filter(series -> "Attention".equals(series.getName()))
                    .flatMap(series -> series.getData().stream()).map(XYChart.Data::getYValue).collect(Collectors.toList()));
            // The percentages 40, 80 and none become 0.4, 0.8 and 0.0. Values are rounded to two
            // decimals so that floating-point error does not break the comparison.
            assertEquals(Arrays.asList(0.4, 0.8, 0.0), attention.stream().map(value -> Math.round(value.doubleValue() * 100) / 100.0)
                    .collect(Collectors.toList()));
            assertEquals(LineChartWithMarkers.class, onFx(() -> charts.getChildren().get(1).getClass()));
            onFx(() -> {
                editor.close();
                return null;
            });
        } finally {
            detector.set(editor, null);
        }
    }

    @Test
    void aVideoNotYetAnalysedOpensWithoutCharts() throws Exception {
        Call call = EditorTests.call(RecordType.Video, "Call not analysed.mp4", file -> TestMedia.video(file, 3));
        EditEmotionsController editor = bean(EditEmotionsController.class);
        Field detector = useLogDetector(editor);
        try {
            EditorTests.open(() -> bean(StageFactory.class).getEditEmotionsWindow(licenceStage(), call));
            StackPane charts = (StackPane) editor.getView().lookup("#stackpane");
            // Without a log, hasVideoBeenProcessed is false and the stack holds no chart at all.
            assertTrue(onFx(() -> charts.getChildren().stream().noneMatch(XYChart.class::isInstance)));
            onFx(() -> {
                editor.getSlider().setLowValue(0);
                editor.close();
                return null;
            });
        } finally {
            detector.set(editor, null);
        }
    }

    /** Puts the log detector into the editor in place of the Windows one; the field is given back to clear it after. */
    private static Field useLogDetector(EditEmotionsController editor) throws Exception {
        // The field is found by its name, so renaming it in the controller breaks these tests.
        Field detector = EditEmotionsController.class.getDeclaredField("emotionsDetector");
        detector.setAccessible(true);
        detector.set(editor, new LogDetector());
        return detector;
    }

    /** One face of the detector's log: its id, nine emotions, then twelve expressions, attention the ninth, in percent. */
    private static String face(int attention) {
        // All 23 values are 10 except the id at index 0 and attention at index 19.
        String[] values = new String[23];
        Arrays.fill(values, "10");
        values[0] = "0";
        values[19] = String.valueOf(attention);
        return String.join(";", values);
    }

    /** What the Windows detector tells about a video it has analysed: its log lies beside it. */
    private static class LogDetector implements EmotionsDetector {
        @Override
        public void detectEmotionsInVideo(Call call) {
        }

        @Override
        public void addListener(String classPath, EmotionListener listener) {
        }

        @Override
        public boolean hasVideoBeenProcessed(File videoFile) {
            // A video counts as analysed exactly when its log file exists.
            return new File(getLogFilePath(videoFile)).exists();
        }

        @Override
        public String getLogFilePath(File videoFile) {
            // For example, /tmp/Call emotions.mp4 has its log at /tmp/Call emotions_emotions.log.
            return FilenameUtils.removeExtension(videoFile.getAbsolutePath()) + "_emotions.log";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public BooleanProperty isAllowedValue() {
            return new SimpleBooleanProperty(true);
        }

        @Override
        public BooleanProperty isAnalyzing(Call call) {
            // A new property is returned on each call, always false.
            return new SimpleBooleanProperty(false);
        }
    }
}
