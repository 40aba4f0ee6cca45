package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.media.TestMedia;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class MediaEditorControllerTest {

    @Test
    void aCutTakesInTheCutPartsItCoversAndTheSliderSkipsThePartsCut() throws Exception {
        Call call = EditorTests.call(RecordType.Audio, "Call cuts.mp3", file -> TestMedia.audio(file, 6));
        EditAudioController editor = EditorTests.open(() -> bean(StageFactory.class).getEditAudioWindow(licenceStage(), call));
        long length = onFx(editor::getMaxValue);

        cut(editor, 1000, 2000);
        cut(editor, 500, 1500);
        cut(editor, 3000, 3500);

        assertEquals(Arrays.asList("500-2500", "5000-5500"), onFx(() -> editor.getParts().stream()
                .map(part -> TimeUnit.MICROSECONDS.toMillis(part.getBegin()) + "-" + TimeUnit.MICROSECONDS.toMillis(part.getEnd()))
                .collect(Collectors.toList())));
        assertEquals(length - TimeUnit.MILLISECONDS.toMicros(2500), (long) onFx(editor::getMaxValue));
        onFx(() -> {
            editor.handleCancelButton();
            return null;
        });
    }

    /** Selects the part given in the slider's time, which leaves out the parts cut, and cuts it. */
    private static void cut(EditAudioController editor, long fromMillis, long toMillis) throws Exception {
        onFx(() -> {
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
