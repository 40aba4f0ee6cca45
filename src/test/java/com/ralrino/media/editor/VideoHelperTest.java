/*
 * Checks VideoHelper.getNearestKeyframe on a 2-second TestMedia video. 0 stays 0, a time just
 * after a keyframe moves forward to the next one, and a keyframe maps to itself. A time past the
 * last keyframe maps to the full duration.
 */
package com.ralrino.media.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.media.Metadata;
import com.ralrino.media.TestMedia;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoHelperTest {

    @TempDir
    File folder;

    @Test
    void movesATimeOntoTheNextKeyFrameOrTheEndAfterTheLastOne() throws Exception {
        File video = TestMedia.video(new File(folder, "call.mp4"), 2);
        Metadata metadata = new Metadata(video.getPath(), null, true);
        VideoHelper helper = new VideoHelper(video, metadata);

        assertEquals(0L, helper.getNearestKeyframe(0L));
        long next = helper.getNearestKeyframe(1L);
        // The next keyframe must lie strictly between 1 µs and the end, so the 2-second video
        // needs more than one keyframe.
        assertTrue(next > 1 && next < metadata.getDuration());
        assertEquals(next, helper.getNearestKeyframe(next));
        assertEquals(next, helper.getNearestKeyframe(next - 1));
        // One microsecond before the end there is no later keyframe, so the duration itself is
        // returned.
        assertEquals(metadata.getDuration(), helper.getNearestKeyframe(metadata.getDuration() - 1));
    }
}
