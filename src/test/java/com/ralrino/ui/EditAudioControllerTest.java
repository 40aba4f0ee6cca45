/*
 * Opens the audio editor on a four-second test recording and waits until the waveform is drawn. It
 * then plays from the slider's 2 s position, cuts the part from 1 s to 2 s and saves. Afterwards
 * it checks that the call points to a new, shorter file, that the old file is gone, and that the
 * stored call has the new path and length. A listener on the editor's visualizing property records
 * any change made off the JavaFX thread, and that record must stay empty.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.Metadata;
import com.ralrino.media.TestMedia;
import com.ralrino.service.CallService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;

import org.junit.jupiter.api.Test;

class EditAudioControllerTest {

    @Test
    void showsTheWaveformPlaysFromTheSliderAndSavesTheRecordingWithoutTheCutPart() throws Exception {
        // Four seconds of test audio.
        Call call = EditorTests.call(RecordType.Audio, "Call audio editor.mp3", file -> TestMedia.audio(file, 4));
        File original = call.getFile();
        // The duration is in microseconds, like every position the editor uses.
        long duration = new Metadata(original.getPath(), null, false).getDuration();
        // the buttons bound to the visualizing state are changed on the JavaFX thread alone
        List<String> offFx = new CopyOnWriteArrayList<>();
        // The list is copy-on-write because the listener may run on any thread while the test
        // thread reads it.
        ChangeListener<Boolean> threads = (value, was, now) -> {
            if (!Platform.isFxApplicationThread()) {
                offFx.add(Thread.currentThread().getName());
            }
        };
        // The listener is added before the window opens so that it sees the first visualizing
        // change.
        bean(EditAudioController.class).visualizingProperty().addListener(threads);
        EditAudioController editor = EditorTests.open(() -> bean(StageFactory.class).getEditAudioWindow(licenceStage(), call));

        // Both conditions are needed: visualizing ends and the mask really contains a waveform.
        waitFor(() -> !editor.isVisualizing() && hasWaveform(editor.getVisualizerImage()));
        editor.visualizingProperty().removeListener(threads);
        assertEquals(Collections.emptyList(), offFx);

        onFx(() -> {
            // The thumb is put at 2 s, which is 2,000,000 µs. Playing past 2.3 s shows that
            // playback started from the thumb and advanced.
            editor.updatePlayThumb(TimeUnit.SECONDS.toMicros(2), true);
            editor.handlePlayAllButtonAction();
            return null;
        });
        waitFor(() -> editor.playingProperty().get() && editor.getTimestamp() > TimeUnit.MILLISECONDS.toMicros(2300));
        onFx(() -> {
            editor.handleStopButtonAction();
            // The selected range, 1 s to 2 s, is what gets cut.
            editor.getSlider().setLowValue(TimeUnit.SECONDS.toMicros(1));
            editor.getSlider().setHighValue(TimeUnit.SECONDS.toMicros(2));
            editor.handleCutButtonAction();
            editor.handleSaveButton();
            return null;
        });
        waitFor(() -> !editor.getStage().isShowing());

        File edited = call.getFile();
        assertNotEquals(original, edited);
        assertFalse(original.exists());
        long editedDuration = new Metadata(edited.getPath(), null, false).getDuration();
        // For example, 4 s minus the 1 s cut is 3,000,000 µs, with 150,000 µs of tolerance for
        // codec frame boundaries.
        assertEquals(duration - TimeUnit.SECONDS.toMicros(1), editedDuration, TimeUnit.MILLISECONDS.toMicros(150));
        Call stored = bean(CallService.class).getCallById(String.valueOf(call.getId()));
        assertEquals(edited.getCanonicalPath(), stored.getFile().getCanonicalPath());
        // The stored length is in whole seconds, truncated. For example, 3,010,000 µs is stored as
        // 3.
        assertEquals(TimeUnit.MICROSECONDS.toSeconds(editedDuration), stored.getLength());
    }

    /** The waveform is cut out of the white mask: some pixels above the middle line are see-through. */
    private static boolean hasWaveform(BufferedImage mask) {
        // Only the middle column is scanned, from a quarter of the height down to 4 px above the
        // middle. A 200 px mask checks rows 50 to 95. A pixel whose alpha byte (the top 8 bits) is
        // 0 is see-through.
        int x = mask.getWidth() / 2;
        for (int y = mask.getHeight() / 4; y < mask.getHeight() / 2 - 4; y++) {
            if ((mask.getRGB(x, y) >>> 24) == 0) {
                return true;
            }
        }
        return false;
    }
}
