/*
 * Opens the running program's audio editor on a generated 6-second recording to check how cuts
 * combine and how saving shifts the subtitles. Cut positions are given in slider time, and the
 * slider leaves out the parts already cut, so each later cut is mapped past the earlier ones. A
 * third test checks that the duration converter reads back the seconds it writes.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.TestMedia;
import com.ralrino.ui.converters.DurationConverter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.Test;

class MediaEditorControllerTest {

    @Test
    void aCutTakesInTheCutPartsItCoversAndTheSliderSkipsThePartsCut() throws Exception {
        // The recording is generated at 6 seconds before it is added to the library.
        Call call = EditorTests.call(RecordType.Audio, "Call cuts.mp3", file -> TestMedia.audio(file, 6));
        EditAudioController editor = EditorTests.open(() -> bean(StageFactory.class).getEditAudioWindow(licenceStage(), call));
        long length = onFx(editor::getMaxValue);

        cut(editor, 1000, 2000);
        // The second cut's slider span of 500-1500 ms maps to 500-2500 ms of the recording,
        // because the first cut of 1000 ms is skipped. That span covers the first cut, so the two
        // merge into one part.
        cut(editor, 500, 1500);
        // With 2000 ms already cut, slider time 3000-3500 maps to 5000-5500 ms of the recording.
        cut(editor, 3000, 3500);

        assertEquals(Arrays.asList("500-2500", "5000-5500"), onFx(() -> editor.getParts().stream()
                .map(part -> TimeUnit.MICROSECONDS.toMillis(part.getBegin()) + "-" + TimeUnit.MICROSECONDS.toMillis(part.getEnd()))
                .collect(Collectors.toList())));
        // The parts cut total 2000 + 500 = 2500 ms, and the slider's maximum must shrink by
        // exactly that.
        assertEquals(length - TimeUnit.MILLISECONDS.toMicros(2500), (long) onFx(editor::getMaxValue));
        onFx(() -> {
            editor.handleCancelButton();
            return null;
        });
    }

    @Test
    void savingTwoCutsShiftsEachSubtitleByTheCutsBeforeIt() throws Exception {
        Call call = EditorTests.call(RecordType.Audio, "Call cut subtitles.mp3", file -> TestMedia.audio(file, 6));
        FileUtils.writeLines(new File(FilenameUtils.removeExtension(call.getFilePath()) + ".srt"), Arrays.asList(
                "1", "00:00:00,500 --> 00:00:00,900", "one", "",
                "2", "00:00:02,000 --> 00:00:02,400", "two", "",
                "3", "00:00:04,200 --> 00:00:04,800", "three", ""));
        EditAudioController editor = EditorTests.open(() -> bean(StageFactory.class).getEditAudioWindow(licenceStage(), call));
        // the recording's 1-1.5 s and 3.5-4 s
        cut(editor, 1000, 1500);
        // After the first 500 ms cut, slider time 3000-3500 maps to 3500-4000 ms of the recording.
        cut(editor, 3000, 3500);
        onFx(() -> {
            editor.handleSaveButton();
            return null;
        });
        waitFor(() -> !editor.getStage().isShowing());

        // The first subtitle comes before both cuts and is unchanged. The second comes after the
        // 500 ms cut, so 2.0-2.4 s becomes 1.5-1.9 s. The third comes after both cuts, 1000 ms in
        // all, so 4.2-4.8 s becomes 3.2-3.8 s.
        assertEquals(Arrays.asList(
                "1", "00:00:00,500 --> 00:00:00,900", "one", "",
                "2", "00:00:01,500 --> 00:00:01,900", "two", "",
                "3", "00:00:03,200 --> 00:00:03,800", "three", ""), FileUtils.readLines(call.getSubtitles(), StandardCharsets.UTF_8));
    }

    @Test
    void theSliderLabelsReadBackAsTheSecondsTheyShow() {
        DurationConverter labels = new DurationConverter();
        // 3723 s is 1 hour, 2 minutes and 3 seconds, so hours, minutes and seconds all have to
        // survive the round trip.
        assertEquals(3723L, labels.fromString(labels.toString(3723)));
    }

    /** Selects the part given in the slider's time, which leaves out the parts cut, and cuts it. */
    private static void cut(EditAudioController editor, long fromMillis, long toMillis) throws Exception {
        onFx(() -> {
            // Setting low to 0 first, then high, then low, keeps the old thumb positions from
            // limiting the new ones, in case the slider holds low at or below high.
            editor.getSlider().setLowValue(0);
            editor.getSlider().setHighValue(TimeUnit.MILLISECONDS.toMicros(toMillis));
            editor.getSlider().setLowValue(TimeUnit.MILLISECONDS.toMicros(fromMillis));
            editor.handleCutButtonAction();
            return null;
        });
        // the editor moves the slider's low thumb a moment after a cut
        Thread.sleep(300);
    }
}
