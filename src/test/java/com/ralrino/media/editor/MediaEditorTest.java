/*
 * Tests MediaEditor in four ways. It reads a decoded frame at a given time, and quick-edits a
 * video whose cuts swallow one of two ReplaceAudioActions. It checks that quick editing throws
 * when an AddImageAction's image is missing. It also checks that UserActionQueue lets a wider
 * action replace one it covers. All media are TestMedia files in a temporary folder, and times are
 * in microseconds.
 */
package com.ralrino.media.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.media.Metadata;
import com.ralrino.media.TestMedia;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.editor.tool.addimage.AddImageAction;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioAction;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaEditorTest {

    @TempDir
    File folder;

    @Test
    void getsTheFrameAtTheTimeGiven() throws IOException {
        MediaEditor editor = new MediaEditor();
        editor.setMedia(TestMedia.video(new File(folder, "call.mp4"), 4));
        long time = TimeUnit.MILLISECONDS.toMicros(2600);

        BufferedImage image = editor.getImage(time, false);

        assertEquals(TestMedia.WIDTH, image.getWidth());
        // TestMedia's gray grows by 1 a frame at 25 fps, so 2,600,000 µs gives 2,600,000 × 25 /
        // 1,000,000 = 65. The green channel at the centre must be within 3 of it, allowing for
        // encoding loss.
        assertEquals(TestMedia.grayAt(time), new Color(image.getRGB(TestMedia.WIDTH / 2, TestMedia.HEIGHT / 2)).getGreen(), 3);
    }

    @Test
    void keepsTheRestOfTheCallAfterAnActionTheCutsLeftEmpty() throws Exception {
        File video = TestMedia.video(new File(folder, "call.mp4"), 6);
        String audio = TestMedia.audio(new File(folder, "music.mp3"), 1).getPath();
        UserActionQueue queue = new UserActionQueue();
        queue.addUserAction(new ReplaceAudioAction(video.getPath(), 500_000L, 1_000_000L, audio));
        queue.addUserAction(new ReplaceAudioAction(video.getPath(), 2_000_000L, 3_000_000L, audio));
        // Together the two cuts span 1.5 s to 3.5 s. This covers the whole 2 s to 3 s span of the
        // second action, while the first action, 0.5 s to 1 s, lies outside them.
        List<Part> cuts = new ArrayList<>(List.of(new Part(1_500_000, 2_500_000), new Part(2_500_000, 3_500_000)));
        MediaEditor editor = new MediaEditor(video, null, cuts, queue, null, null, false, new File(folder, "edited.mp4"), null);
        // Paths for the files made along the way are taken per extension inside the temporary
        // folder, for example "mp4" gives excess.mp4.
        editor.setFileService(extension -> new File(folder, "excess." + extension).getPath());

        File edited = editor.startQuick();

        // More than 3 s of the 6-second call must remain in the edited file.
        assertTrue(new Metadata(edited.getPath(), null, true).getDuration() > TimeUnit.SECONDS.toMicros(3));
    }

    @Test
    void quickEditingFailsWhenAnActionCannotBeApplied() throws Exception {
        File video = TestMedia.video(new File(folder, "call.mp4"), 2);
        UserActionQueue queue = new UserActionQueue();
        // gone.png is never written, so the image this action needs does not exist and startQuick
        // is expected to throw.
        queue.addUserAction(new AddImageAction(new File(folder, "gone.png").getPath(), 0L, 1_000_000L, new Point(0, 0)));
        MediaEditor editor = new MediaEditor(video, null, new ArrayList<>(), queue, null, null, false, new File(folder, "edited.mp4"), null);

        assertThrows(Exception.class, editor::startQuick);
    }

    @Test
    void aWiderActionReplacesTheOneItCovers() {
        UserActionQueue queue = new UserActionQueue();
        queue.addUserAction(new ReplaceAudioAction("call.mp4", 2_000_000L, 3_000_000L, "a.mp3"));
        ReplaceAudioAction wider = new ReplaceAudioAction("call.mp4", 1_000_000L, 4_000_000L, "b.mp3");
        // 1 s to 4 s covers 2 s to 3 s, so adding it leaves the queue holding only the wider
        // action.
        queue.addUserAction(wider);

        assertEquals(List.of(wider), queue.getActions());
    }
}
