package com.ralrino.record;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.onFx;

import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.service.SettingService;
import com.ralrino.ui.StageFactory;

import java.io.File;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import javafx.stage.Stage;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;

/**
 * The call app stand-in (stubs/callapp), watched through the settings the maker's server would send, in the running
 * program behind the licence gate with its main window open; and the sound of the recordings it makes.
 */
public final class CallApp {

    /**
     * Recordings are decoded at this rate, and level assumes it.
     */
    public static final int RATE = 16000;

    /**
     * This flag is static, so the main window opens once per JVM and is shared by every test.
     */
    private static boolean mainWindowOpen;

    private CallApp() {
    }

    /**
     * Starts the call app (its process name is one lsof shows whole: up to 9 characters) and waits until the
     * detector of the type sees its call
     */
    public static Process start(ConversationType type, String process, String... windows) throws Exception {
        openMainWindow();
        SettingService settingService = bean(SettingService.class);
        // The settings are in place before the app starts, so the detector looks for this process
        // name and these window titles.
        settingService.setConversationProcesses(type, Collections.singletonList(process));
        settingService.setRecordWindowNames(type, Arrays.asList(windows));
        // The first window name is the title, or the process name if none is given. The 400x300
        // size is what the snapshot test checks.
        Process app = new ProcessBuilder("stubs/callapp", process, windows.length > 0 ? windows[0] : process,
                "400x300+50+60").start();
        CallDetectorResolver resolver = bean(CallDetectorResolver.class);
        waitFor(() -> resolver.hasConversation(type));
        return app;
    }

    /**
     * Being synchronized keeps two tests that start at once from opening two windows.
     */
    private static synchronized void openMainWindow() throws Exception {
        if (!mainWindowOpen) {
            onFx(() -> {
                Stage stage = new Stage();
                bean(StageFactory.class).getMainWindow(stage);
                stage.show();
                return stage;
            });
            mainWindowOpen = true;
        }
    }

    /**
     * Ends the call app and the watching of the type, and waits for the recorder to stop
     */
    public static void hangUp(ConversationType type, Process app) throws Exception {
        app.destroy();
        // The app must have exited before watching stops, so the detector sees the call end.
        app.waitFor();
        SettingService settingService = bean(SettingService.class);
        // Emptying the lists stops this type from being detected in later tests.
        settingService.setConversationProcesses(type, Collections.emptyList());
        settingService.setRecordWindowNames(type, Collections.emptyList());
        Recorder recorder = bean(Recorder.class);
        waitFor(() -> !recorder.isStarted());
    }

    /**
     * The condition is polled every 100 ms for up to 20 s, then an AssertionError is thrown.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > 20000) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(100);
        }
    }

    /**
     * @return the sound of the file, mono at {@link #RATE}
     */
    public static short[] samples(File file) throws Exception {
        short[] samples = new short[0];
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(file)) {
            // Any recording is resampled to 16 kHz mono, 16-bit, so samples[0] is always one
            // ShortBuffer.
            grabber.setSampleRate(RATE);
            grabber.setAudioChannels(1);
            grabber.setSampleMode(FFmpegFrameGrabber.SampleMode.SHORT);
            grabber.start();
            for (Frame frame; (frame = grabber.grabSamples()) != null; ) {
                ShortBuffer buffer = (ShortBuffer) frame.samples[0];
                int length = samples.length;
                // The array grows by each frame's samples. The result is empty if the file has no
                // sound.
                samples = Arrays.copyOf(samples, length + buffer.remaining());
                buffer.get(samples, length, buffer.remaining());
            }
        }
        return samples;
    }

    /**
     * @return the amplitude of the tone of the frequency in the sound, 1 at full scale (Goertzel)
     */
    public static double level(short[] samples, double frequency) {
        // This is Goertzel's coefficient 2·cos(2πf/RATE). For 440 Hz it is 2·cos(0.1728) ≈ 1.970.
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / RATE);
        double previous = 0;
        double beforePrevious = 0;
        for (short sample : samples) {
            double current = sample + coefficient * previous - beforePrevious;
            beforePrevious = previous;
            previous = current;
        }
        // This is the squared magnitude of the frequency's DFT bin after the last sample.
        double power = previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious;
        // A sine of amplitude A over N samples gives a magnitude of A·N/2, so this yields A /
        // 32768. A tone of 8000 gives about 0.244. An empty array gives NaN.
        return 2 * Math.sqrt(power) / samples.length / 32768;
    }
}
