/*
 * Orders, pays for, edits and subtitles a transcription through the library of the running
 * program, on one call made once before all tests from synthesized speech. The tests share that
 * static call and depend on their order: the first stores the transcription, the second edits it
 * and remakes the subtitles from it, the third reads and deletes those subtitles, and the fourth
 * reuses the call's id for cost checks. The select and open helpers pick a row in the library
 * table and fire a library button, returning the dialog once its window is showing; stored reads
 * the call back through CallService to see what was saved.
 */
package com.ralrino.ui;

import static com.ralrino.RunningCallnote.bean;
import static com.ralrino.RunningCallnote.licenceStage;
import static com.ralrino.RunningCallnote.messages;
import static com.ralrino.RunningCallnote.onFx;
import static com.ralrino.RunningCallnote.waitFor;
import static com.ralrino.ui.LibraryPanelControllerTest.check;
import static com.ralrino.ui.LibraryPanelControllerTest.fire;
import static com.ralrino.ui.LibraryPanelControllerTest.node;
import static com.ralrino.ui.LibraryPanelControllerTest.showLibrary;
import static com.ralrino.ui.SharingPanelsTest.hide;
import static com.ralrino.ui.SharingPanelsTest.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralrino.ServerStandIn;
import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.LicenseType;
import com.ralrino.service.CallService;
import com.ralrino.service.SettingService;
import com.ralrino.service.transcribe.TranscribeService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.web.HTMLEditor;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.InitializingBean;

/**
 * A transcription ordered from the library of the running program (a Pro licence, signed in), paid through the server
 * stand-in, transcribed there by pocketsphinx from speech that flite made; then its editor and its subtitles. The
 * tests run in order on the same call.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TranscriptionTest {

    /**
     * Also passed to the server's pay step, so the order is paid for this account.
     */
    private static final String EMAIL = "listener@example.com";
    /**
     * The spoken call made before all tests and shared by all four of them.
     */
    private static Call call;

    @BeforeAll
    static void signInAndCheckEverySecond() throws Exception {
        SettingService settings = bean(SettingService.class);
        settings.setEmail(EMAIL);
        // A check period of 1 keeps the waits for the transcription's status short.
        settings.setSetting("transcribe-check-period", 1L);
        // the service reads its period when it starts, as after a restart with that setting
        ((InitializingBean) bean(TranscribeService.class)).afterPropertiesSet();
        call = spokenCall();
    }

    @AfterAll
    static void signOut() throws Exception {
        // Clears the email so later test classes start signed out.
        bean(SettingService.class).setEmail(null);
    }

    @Test
    @Order(1)
    void anOrderWaitsUnpaidThenIsUploadedAndPolledUntilTheCallHoldsItsWords() throws Exception {
        Stage stage = showLibrary(LicenseType.PRO);
        try {
            LibraryPanelController library = select(call);
            TranscribePaymentDialogEditCallController payment = open(library, "#transcribeButton",
                    () -> bean(TranscribePaymentDialogEditCallController.class));
            // 5 s make one started minute, at the stand-in's Watson rate and with no free minutes
            assertEquals(0, new BigDecimal("0.5").compareTo(payment.getCost()));
            // The footer is formatted from the computed cost and the 0.5 rate, so both must show
            // in the dialog.
            assertEquals(messages().getMessage("dialog.transcribe.cost.footer", payment.getCost(), 0.5),
                    onFx(() -> ((Label) payment.getView().lookup("#transcribeCost")).getText()));
            // The payment profile button closes the dialog and leaves the order waiting for
            // payment.
            onFx(() -> {
                ((Button) payment.getView().lookup("#paymentProfileButton")).fire();
                return null;
            });
            waitFor(() -> !payment.getStage().isShowing());

            Button transcribe = node(library, "#transcribeButton");
            String transcribing = messages().getMessage("transcribe.button.label.status.transcribing");
            // The button label changes case-insensitively to the transcribing status once the
            // order is placed.
            waitFor(() -> transcribing.equalsIgnoreCase(transcribe.getText()));
            // Three seconds span several one-second checks, so an unpaid order has had the chance
            // to be uploaded; none is, and no transcription is stored.
            Thread.sleep(3000);
            assertTrue(ServerStandIn.logged("transcribe/add").isEmpty());
            assertNull(stored().getTranscription());

            // Once paid, the service's checks carry the order through until the words come back,
            // which turns the button label to transcribed.
            ServerStandIn.pay(EMAIL, call.getId());
            String transcribed = messages().getMessage("transcribe.button.label.status.transcribed");
            waitFor(() -> transcribed.equalsIgnoreCase(transcribe.getText()));
            String text = stored().getTranscription();
            // The author's phrase starts at 0 s and the other side's at 3 s, as the delay in
            // spokenCall sets, and the end times allow a second either way; for example the
            // participants' range must be 00:03 to 00:04 or 00:05.
            assertTrue(Pattern.compile("Me \\[00:00 - 00:0[12]\\]:</font>\n- good morning how are you today\n\n"
                    + "<font color=\"#27a98a\">Participants \\[00:03 - 00:0[45]\\]:</font>\n- please call me back tomorrow")
                    .matcher(text).find(), text);
        } finally {
            hide(stage);
        }
    }

    @Test
    @Order(2)
    void theTranscriptEditorSavesAnEditAndTheSubtitlesAreMadeAgainFromIt() throws Exception {
        Stage stage = showLibrary(LicenseType.PRO);
        try {
            LibraryPanelController library = select(call);
            // Subtitles sit beside the call under its file path with .srt in place of the
            // extension.
            File subtitles = new File(FilenameUtils.removeExtension(call.getFilePath()) + ".srt");
            // Makes the subtitles from the stored transcription if none exist yet, so the file is
            // there before the edit.
            closeSubtitles(library);
            assertTrue(subtitles.exists());

            // With a transcription stored, the transcribe button opens the transcript editor.
            EditTranscriptionDialogController editor = open(library, "#transcribeButton",
                    () -> bean(EditTranscriptionDialogController.class));
            HTMLEditor unchanged = (HTMLEditor) editor.getView().lookup("#transcribeArea");
            waitFor(() -> unchanged.getHtmlText().contains("please call me back tomorrow"));
            // saved as it was, it closes without asking to make the subtitles again
            Platform.runLater(() -> ((Button) editor.getView().lookup("#saveButton")).fire());
            waitFor(() -> !editor.getStage().isShowing());
            assertTrue(subtitles.exists());

            // The editor bean is reused, so open waits for its window to show again.
            open(library, "#transcribeButton", () -> editor);
            HTMLEditor area = (HTMLEditor) editor.getView().lookup("#transcribeArea");
            waitFor(() -> area.getHtmlText().contains("please call me back tomorrow"));
            Platform.runLater(() -> {
                // The edit replaces the last word of the second phrase in the editor's HTML before
                // saving.
                area.setHtmlText(area.getHtmlText().replace("tomorrow", "on monday"));
                ((Button) editor.getView().lookup("#saveButton")).fire();
            });
            // A changed text asks to make the subtitles again; after OK the old file is deleted,
            // so the wait also checks it is gone.
            press(messages().getMessage("dialog.subtitles.regenerate"), messages().getMessage("button.ok"));
            waitFor(() -> !editor.getStage().isShowing() && !subtitles.exists());
            // The stored transcription now holds the edited line.
            assertTrue(stored().getTranscription().contains("- please call me back on monday"));

            // Opening the subtitles again makes them from the edited transcription, which the file
            // must now contain.
            closeSubtitles(library);
            assertTrue(FileUtils.readFileToString(subtitles, StandardCharsets.UTF_8).contains("please call me back on monday"));
        } finally {
            hide(stage);
        }
    }

    @Test
    @Order(3)
    void subtitlesWantATranscriptionAndAreMadeEditedAndDeleted() throws Exception {
        CallService calls = bean(CallService.class);
        // A 5-second call with 1000-byte zero files for video and audio but no transcription, to
        // reach the subtitles refusal.
        Call untranscribed = calls.create(RecordType.Video, ConversationType.ZOOM);
        FileUtils.writeByteArrayToFile(untranscribed.getFile(), new byte[1000]);
        FileUtils.writeByteArrayToFile(new File(untranscribed.getFilePath().replace(".mp4", ".mp3")), new byte[1000]);
        untranscribed.setLength(5L);
        calls.saveOrUpdate(untranscribed);
        Stage stage = showLibrary(LicenseType.PRO);
        try {
            LibraryPanelController library = select(untranscribed);
            // Fired with runLater as the handler waits on the dialog answered next, which says
            // there is no transcription.
            Platform.runLater(() -> ((Button) node(library, "#subtitlesButton")).fire());
            press(messages().getMessage("dialog.subtitles.transcription.not.exist"), messages().getMessage("button.ok"));

            // The transcribed call is selected; its .srt was made in the previous test from the
            // edited transcription.
            select(call);
            File subtitles = new File(FilenameUtils.removeExtension(call.getFilePath()) + ".srt");
            EditSubtitlesDialogController editor = open(library, "#subtitlesButton", () -> bean(EditSubtitlesDialogController.class));
            String lines = FileUtils.readFileToString(subtitles, StandardCharsets.UTF_8);
            // Two numbered cues in SRT form, with start and end seconds allowed to vary by one,
            // the second cue carrying the edit from the previous test.
            assertTrue(Pattern.compile("1\n00:00:00,\\d+ --> 00:00:0[12],\\d+\ngood morning how are you today\n\n"
                    + "2\n00:00:0[23],\\d+ --> 00:00:0[45],\\d+\nplease call me back on monday\n").matcher(lines).find(), lines);
            TextArea area = (TextArea) editor.getView().lookup("#subtitlesArea");
            // The editor shows the file's text exactly.
            assertEquals(lines, onFx(area::getText));
            Platform.runLater(() -> {
                area.setText(area.getText().replace("good morning", "good evening"));
                ((Button) editor.getView().lookup("#saveButton")).fire();
            });
            // Saving an edit asks for confirmation; after OK the file holds the new text.
            press(messages().getMessage("dialog.subtitles.edit"), messages().getMessage("button.ok"));
            waitFor(() -> !editor.getStage().isShowing());
            assertTrue(FileUtils.readFileToString(subtitles, StandardCharsets.UTF_8).contains("good evening how are you today"));

            open(library, "#subtitlesButton", () -> editor);
            // Delete also asks first; after OK the .srt file is removed.
            Platform.runLater(() -> ((Button) editor.getView().lookup("#deleteButton")).fire());
            press(messages().getMessage("dialog.subtitles.delete"), messages().getMessage("button.ok"));
            waitFor(() -> !editor.getStage().isShowing());
            assertFalse(subtitles.exists());
        } finally {
            hide(stage);
        }
    }

    @Test
    @Order(4)
    void theCostIsTheStartedMinutesBeyondTheFreeOnesAtTheRateOfTheMethod() throws Exception {
        // call length in ms, free minutes, cost at the Watson rate of 0.5 a minute
        for (Object[] order : new Object[][] {{61_000L, 0, "1.0"}, {90_000L, 1, "0.5"}, {60_000L, 1, "0"}}) {
            // Builds the profile the payment dialog reads; both methods get the same free minutes
            // in each case.
            HashMap<String, Object> profile = new HashMap<>();
            profile.put("paymentType", "paypal");
            profile.put("callLength", order[0]);
            profile.put("transcribeRateWatson", 0.5);
            profile.put("transcribeRateGoogle", 0.75);
            profile.put("freeMinutesWatson", order[1]);
            profile.put("freeMinutesGoogle", order[1]);
            profile.put("callId", call.getId());
            // Each dialog is built on the licence stage and only its computed cost is read.
            BigDecimal cost = onFx(() -> bean(StageFactory.class).getTranscribePaymentDialogEditCall(licenceStage(), profile)
                    .getCost());
            // compareTo ignores scale, so 1.0 and 1.00 are equal; 61000 ms is two started minutes,
            // none free, 2 × 0.5 = 1.0; 90000 ms is two with one free, 0.5; 60000 ms is one with
            // one free, 0.
            assertEquals(0, new BigDecimal((String) order[2]).compareTo(cost), order[0] + " ms: " + cost);
        }
        // Google Speech chosen: the languages box is emptied and filled again, with no error on the JavaFX thread
        TranscribePaymentDialogEditCallController payment = bean(TranscribePaymentDialogEditCallController.class);
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        onFx(() -> {
            // Exceptions thrown in JavaFX event handlers go to the thread's uncaught-exception
            // handler, so it is swapped for one that records them.
            Thread fx = Thread.currentThread();
            Thread.UncaughtExceptionHandler handler = fx.getUncaughtExceptionHandler();
            fx.setUncaughtExceptionHandler((thread, e) -> errors.add(e));
            ((RadioButton) payment.getView().lookup("#googleSpeechButton")).fire();
            // Restoring is queued after any work the radio button queued, so errors from those
            // tasks are still recorded.
            Platform.runLater(() -> fx.setUncaughtExceptionHandler(handler));
            return null;
        });
        // Read through onFx, which runs after the restore, so the list is complete when checked.
        assertTrue(onFx(() -> errors.isEmpty()), errors.toString());
    }

    /** A 5 s video call: "good morning how are you today" said by the user, then the other side's answer at 3 s. */
    private static Call spokenCall() throws Exception {
        CallService calls = bean(CallService.class);
        Call call = calls.create(RecordType.Video, ConversationType.ZOOM);
        // The call's file path without its extension is the base for every file the script writes.
        String base = FilenameUtils.removeExtension(call.getFilePath());
        // The call's folder is made first, as ffmpeg writes into it directly.
        call.getFile().getParentFile().mkdirs();
        // set -e stops at the first failing command so the exit code shows it; the wav files go to
        // a fresh temporary folder. The user's phrase is padded to 5 s, the other's delayed 3000
        // ms and padded, both are mixed into the call's mp3, and that is joined with a 5 s grey
        // picture into its mp4.
        String script = "set -e; cd \"$(mktemp -d)\"\n"
                + "flite -voice slt -t 'good morning how are you today' -o me.wav\n"
                + "flite -voice slt -t 'please call me back tomorrow' -o other.wav\n"
                + "ffmpeg -loglevel error -y -i me.wav -af apad -t 5 \"$1.author.mp3\"\n"
                + "ffmpeg -loglevel error -y -i other.wav -af adelay=3000,apad -t 5 \"$1.participants.mp3\"\n"
                + "ffmpeg -loglevel error -y -i \"$1.author.mp3\" -i \"$1.participants.mp3\" -filter_complex amix=inputs=2 \"$1.mp3\"\n"
                + "ffmpeg -loglevel error -y -f lavfi -i color=c=gray:s=320x240:d=5 -i \"$1.mp3\" -c:v mpeg4 -shortest \"$1.mp4\"\n";
        // bash -c takes the script, then $0 as speech and $1 as the base path; inheritIO shows the
        // tools' output in the test log.
        Process make = new ProcessBuilder("bash", "-c", script, "speech", base).inheritIO().start();
        assertEquals(0, make.waitFor());
        // The length of 5 matches the 5 s files and is saved so the library and the cost see it.
        call.setLength(5L);
        calls.saveOrUpdate(call);
        return call;
    }

    private static LibraryPanelController select(Call selected) throws Exception {
        // Clears the selection first so only the given call ends up checked, then waits until the
        // library reports it as its current call.
        LibraryPanelController library = bean(LibraryPanelController.class);
        TableView<Call> table = node(library, "#libraryTable");
        fire(library, "#deselectAllButton");
        waitFor(() -> library.getSelectedCalls().isEmpty());
        check(table, selected);
        waitFor(() -> selected.equals(library.getCall()));
        return library;
    }

    /** Presses the library's button, which waits for the dialog it shows, and returns that dialog once shown. */
    private static <T extends Controller> T open(LibraryPanelController library, String button, Callable<T> dialog)
            throws Exception {
        // A disabled button ignores fire, so the wait for it to be enabled comes first.
        waitFor(() -> !node(library, button).isDisabled());
        // Fired with runLater, not onFx, because the handler waits for the dialog it shows.
        Platform.runLater(() -> ((Button) node(library, button)).fire());
        waitFor(() -> {
            // The dialog is asked for on each poll; a view or scene not there yet counts as not
            // open.
            Node view = dialog.call().getView();
            Window window = view == null || view.getScene() == null ? null : view.getScene().getWindow();
            return window != null && window.isShowing();
        });
        return dialog.call();
    }

    /** SUBTITLES: the subtitles of the call are made (when there are none) and their editor is closed. */
    private static void closeSubtitles(LibraryPanelController library) throws Exception {
        EditSubtitlesDialogController editor = open(library, "#subtitlesButton", () -> bean(EditSubtitlesDialogController.class));
        onFx(() -> {
            // Cancel closes the editor and keeps the file made when it opened.
            editor.handleCancelButtonAction();
            return null;
        });
    }

    private static Call stored() throws Exception {
        // Reads the call back by id, as a string, to see what was saved rather than the test's
        // Call object.
        return bean(CallService.class).getCallById(String.valueOf(call.getId()));
    }
}
