/*
 * Records through the program's Recorder bean while stubs/callapp is running. Each test opens the
 * app with CallApp.start, which waits until the detector sees the call. It then starts and stops
 * the recorder and closes the app with CallApp.hangUp, which waits until the recorder stops. Sound
 * is read as 16 kHz mono with CallApp.samples and measured per tone with CallApp.level. Settings
 * that a test changes are set back afterwards, because the beans are shared by all tests.
 */
package com.ralrino.record;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.record.CallApp.RATE;
import static com.ralrino.record.CallApp.level;
import static com.ralrino.record.CallApp.samples;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.FileHelper;
import com.ralrino.ServerStandIn;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.media.MediaProcessor;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Recording by hand through the Spring-made Recorder, on the sound and call app stand-ins
 */
class RecorderTest {

    /**
     * The test expects these tones on the microphone (440 Hz) and the speaker (660 Hz). A level
     * above 0.1 counts as present, and one below 0.03 as absent.
     */
    private static final double MIC = 440;
    private static final double SPEAKER = 660;

    /**
     * Looked up on each use instead of being kept in a field.
     */
    private Recorder recorder() throws Exception {
        return bean(Recorder.class);
    }

    private CallService callService() throws Exception {
        return bean(CallService.class);
    }

    @Test
    void recordsAudioLessThePauseIntoTheLibrary() throws Exception {
        Process app = CallApp.start(ConversationType.GOOGLEMEET, "meettest", "Meet - call");
        Recorder recorder = recorder();
        recorder.start(ConversationType.GOOGLEMEET);
        Thread.sleep(1500);
        recorder.pause();
        Thread.sleep(1000);
        recorder.resume();
        Thread.sleep(1500);
        // Read before stop; the 1 s pause must come out as 1000 ms, allowed to be off by 200.
        long pauseTime = recorder.getPauseTime();
        Call call = recorder.getCall();
        recorder.stop();
        CallApp.hangUp(ConversationType.GOOGLEMEET, app);

        assertEquals(1000, pauseTime, 200);
        String path = call.getFile().getPath();
        // Three files are written: the mix at the call's path, plus .author.mp3 and
        // .participants.mp3 beside it.
        short[] mix = samples(call.getFile());
        short[] author = samples(new File(FileHelper.changeExtension(path, ".author.mp3")));
        short[] participants = samples(new File(FileHelper.changeExtension(path, ".participants.mp3")));
        for (short[] sound : new short[][] {mix, author, participants}) {
            // 1.5 s + 1.5 s were recorded and the pause left out, so each lasts about 3 s: 48,000
            // samples at 16,000 a second give 3.0, allowed to be off by 0.5.
            assertEquals(3.0, (double) sound.length / RATE, 0.5);
        }
        // The author track holds the microphone tone but not the speaker's, the participants track
        // the reverse, and the mix holds both.
        assertTrue(level(author, MIC) > 0.1 && level(author, SPEAKER) < 0.03);
        assertTrue(level(participants, SPEAKER) > 0.1 && level(participants, MIC) < 0.03);
        assertTrue(level(mix, MIC) > 0.1 && level(mix, SPEAKER) > 0.1);
        // The call's length in the library is filled in later, so it is polled until it is set and
        // within 1 of 3.
        CallApp.waitFor(() -> {
            try {
                Long length = callService().getCallById(call.getId().toString()).getLength();
                return length != null && Math.abs(length - 3) <= 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    void stopEndsAStartStillWaitingForACall() throws Exception {
        Recorder recorder = recorder();
        // start blocks on another thread, since no app for ZOOM is running; isStarted already
        // turns true while it waits.
        CompletableFuture<Boolean> started = CompletableFuture.supplyAsync(() -> {
            try {
                return recorder.start(ConversationType.ZOOM);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        CallApp.waitFor(recorder::isStarted);
        // stop is issued from yet another thread, and the blocked start must then return false
        // within 5 seconds.
        CompletableFuture.runAsync(recorder::stop);

        assertFalse(started.get(5, TimeUnit.SECONDS));
        assertFalse(recorder.isStarted());
    }

    @Test
    void aCallOfTenSecondsIsRegisteredWithTheServer() throws Exception {
        SettingService settingService = bean(SettingService.class);
        // The email lets ServerStandIn.awaitLogged find this call's records/register request.
        settingService.setEmail("caller@example.com");
        Process app = CallApp.start(ConversationType.GOTOMEETING, "gotomeet", "GoToMeeting");
        try {
            Recorder recorder = recorder();
            recorder.start(ConversationType.GOTOMEETING);
            // 10.5 s, so the call passes ten seconds.
            Thread.sleep(10500);
            recorder.stop();
            JSONObject registration = ServerStandIn.awaitLogged("records/register", "caller@example.com");
            assertEquals(ConversationType.GOTOMEETING.name(), registration.getString("type"));
        } finally {
            CallApp.hangUp(ConversationType.GOTOMEETING, app);
            // The email is cleared even on failure, so later tests register nothing under it.
            settingService.setEmail(null);
        }
    }

    @Test
    void recordsTheScreenWithTheMixIntoVideo() throws Exception {
        SettingService settingService = bean(SettingService.class);
        // Turns on screen video for WEBEX; it is turned off again after hangUp.
        settingService.setSetting("webex-record-video", true);
        Process app = CallApp.start(ConversationType.WEBEX, "webextest", "Webex meeting");
        Recorder recorder = recorder();
        recorder.start(ConversationType.WEBEX);
        Thread.sleep(2000);
        Call call = recorder.getCall();
        recorder.stop();
        CallApp.hangUp(ConversationType.WEBEX, app);
        settingService.setSetting("webex-record-video", false);

        assertTrue(call.getFile().getName().endsWith(".mp4"));
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(call.getFile())) {
            grabber.start();
            // Two seconds of screen video must give more than 10 frames.
            assertTrue(grabber.getLengthInFrames() > 10, "frames: " + grabber.getLengthInFrames());
            assertTrue(grabber.getImageWidth() > 0 && grabber.getAudioChannels() > 0);
        }
        short[] sound = samples(call.getFile());
        // The sound of the video is the mix: about 2 s long and holding both tones.
        assertEquals(2.0, (double) sound.length / RATE, 0.5);
        assertTrue(level(sound, MIC) > 0.1 && level(sound, SPEAKER) > 0.1);
    }

    @Test
    void snapshotsTheCallWindowBesideTheCall() throws Exception {
        Process app = CallApp.start(ConversationType.FACETIME, "facetime", "FaceTime call");
        Recorder recorder = recorder();
        recorder.start(ConversationType.FACETIME);
        // 400 by 300 matches the geometry CallApp.start gives stubs/callapp, so the snapshot is of
        // the call window alone.
        recorder.snapshot();
        Call call = recorder.getCall();
        recorder.stop();
        CallApp.hangUp(ConversationType.FACETIME, app);

        List<File> snapshots = callService().getSnapshots(call);
        assertEquals(1, snapshots.size());
        BufferedImage image = ImageIO.read(snapshots.get(0));
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
    }

    @Test
    void recordsTheWholeScreenWhenNoCallWindowIsNamed() throws Exception {
        // No window names are given, so the recorder has no window to frame: getScreenArea is
        // null, and the snapshot is the full screen's size.
        Process app = CallApp.start(ConversationType.VIBER, "vibertest");
        Recorder recorder = recorder();
        recorder.start(ConversationType.VIBER);
        Rectangle area = bean(MediaProcessor.class).getScreenArea();
        recorder.snapshot();
        Call call = recorder.getCall();
        recorder.stop();
        CallApp.hangUp(ConversationType.VIBER, app);

        assertEquals(null, area);
        BufferedImage image = ImageIO.read(callService().getSnapshots(call).get(0));
        assertEquals(MediaProcessor.getFullScreen().getSize(), new Dimension(image.getWidth(), image.getHeight()));
    }
}
