/*
 * The first test cuts 2 s to 4 s out of a 6-second video with CutFileActionExecutor into the path
 * given, and checks that the result lasts about 2 s. The second test runs
 * MediaActionExecutor.executeCommand on a shell command that writes 1,000,000 bytes to standard
 * error. It requires the call to finish within 10 seconds despite that much output on the error
 * stream.
 */
package com.ralrino.media.editor.tool.cutfile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.ralrino.media.Metadata;
import com.ralrino.media.TestMedia;
import com.ralrino.media.editor.tool.MediaActionExecutor;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CutFileActionExecutorTest {

    @TempDir
    File folder;

    @Test
    void keepsOnlyThePartCut() throws Exception {
        File video = TestMedia.video(new File(folder, "call.mp4"), 6);
        Metadata metadata = new Metadata(video.getPath(), null, true);
        File part = new File(folder, "call_1_0.mp4");

        new CutFileActionExecutor(new CutFileAction(video.getPath(), TimeUnit.SECONDS.toMicros(2), TimeUnit.SECONDS.toMicros(4)),
                part.getPath(), metadata).execute();

        // 2,000,000 µs, allowed to be off by 200 ms.
        assertEquals(TimeUnit.SECONDS.toMicros(2), new Metadata(part.getPath(), null, true).getDuration(), TimeUnit.MILLISECONDS.toMicros(200));
    }

    @Test
    void runsACommandThatWritesMuchToStandardError() {
        // Only executeCommand is exercised, so the constructor gets nulls for all three arguments.
        MediaActionExecutor executor = new MediaActionExecutor(null, null, null) {
            @Override
            public void execute() throws Exception {
                // The redirection sends the million zero bytes from head to standard error rather
                // than standard output.
                executeCommand("head -c 1000000 /dev/zero >&2");
            }
        };

        assertTimeoutPreemptively(Duration.ofSeconds(10), executor::execute);
    }
}
