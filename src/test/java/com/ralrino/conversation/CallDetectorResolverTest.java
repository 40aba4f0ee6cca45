package com.ralrino.conversation;

import static com.ralrino.RunningCallnote.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.dao.Call;
import com.ralrino.record.CallApp;
import com.ralrino.record.Recorder;
import com.ralrino.service.SettingService;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * Call detection through the Spring-made CallDetectorResolver, on the call app stand-in
 */
class CallDetectorResolverTest {

    @Test
    void recordsTheDetectedCallUntilTheAppEnds() throws Exception {
        SettingService settingService = bean(SettingService.class);
        Recorder recorder = bean(Recorder.class);
        settingService.setSetting("email", "user@example.com");
        settingService.setSetting("zoom-auto-record", true);
        Process app = CallApp.start(ConversationType.ZOOM, "zoomtest", "Zoom Meeting");
        CallApp.waitFor(recorder::isStarted);
        // Type and call are read while recording, before the app is destroyed and the recorder
        // stops.
        ConversationType type = recorder.getType();
        // The sleep lets the recording span more than a second, which the length check relies on.
        Thread.sleep(1500);
        Call call = recorder.getCall();
        // Ending the app process is what stops the recording; the wait below confirms it before
        // hangUp.
        app.destroy();
        CallApp.waitFor(() -> !recorder.isStarted());
        CallApp.hangUp(ConversationType.ZOOM, app);
        settingService.setSetting("zoom-auto-record", false);
        settingService.delete("email");

        assertEquals(ConversationType.ZOOM, type);
        assertTrue(call.getFile().length() > 0);
        assertTrue(call.getLength() >= 1);
    }

    @Test
    void firesOnceForACallAndNotWhileRecordingIsDisabled() throws Exception {
        SettingService settingService = bean(SettingService.class);
        CallDetectorResolver resolver = bean(CallDetectorResolver.class);
        AtomicInteger starts = new AtomicInteger();
        AtomicInteger stops = new AtomicInteger();
        // Both listeners use the id "test" and count every start and stop the resolver fires from
        // here on.
        resolver.addStartListener("test", type -> starts.incrementAndGet());
        resolver.addStopListener("test", type -> stops.incrementAndGet());

        settingService.setSetting("hangouts-disable-record", true);
        // Names the stub's process as a Hangouts process so the detector can find it.
        settingService.setConversationProcesses(ConversationType.HANGOUTS, Collections.singletonList("hangouts"));
        Process disabled = new ProcessBuilder("stubs/callapp", "hangouts", "Hangouts").start();
        CallDetector detector = resolver.getDetector(ConversationType.HANGOUTS);
        // Waits until the detector sees the process, then allows two seconds in which a start
        // would have fired.
        CallApp.waitFor(() -> detector.conversationProcessProperty().get());
        Thread.sleep(2000);
        int startsWhileDisabled = starts.get();
        // The disabled process is ended and waited for before recording is turned back on, so it
        // cannot trigger a start.
        disabled.destroy();
        disabled.waitFor();
        settingService.setSetting("hangouts-disable-record", false);

        Process app = CallApp.start(ConversationType.HANGOUTS, "hangouts", "Hangouts");
        Thread.sleep(2000);
        int startsOfTheCall = starts.get();
        CallApp.hangUp(ConversationType.HANGOUTS, app);
        // Waits for the conversation to end, then two more seconds so a repeated stop would be
        // counted.
        CallApp.waitFor(() -> !resolver.hasConversation(ConversationType.HANGOUTS));
        Thread.sleep(2000);

        // Expected: no start while disabled, exactly one start for the call despite its two
        // seconds, and a single stop.
        assertEquals(0, startsWhileDisabled);
        assertEquals(1, startsOfTheCall);
        assertEquals(1, stops.get());
    }
}
