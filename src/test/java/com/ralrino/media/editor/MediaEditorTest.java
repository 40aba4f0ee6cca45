package com.ralrino.media.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralrino.media.TestMedia;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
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
        assertEquals(TestMedia.grayAt(time), new Color(image.getRGB(TestMedia.WIDTH / 2, TestMedia.HEIGHT / 2)).getGreen(), 3);
    }
}
