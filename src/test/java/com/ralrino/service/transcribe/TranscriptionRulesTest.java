/*
 * Checks four things: the transcription text built from the server's JSON lines, how answer states
 * are parsed, the .srt file written for a call and read back, and that an order for a call without
 * audio does not stay uploading. Services come from the running application through bean(...). The
 * build helper reaches the service's private parseLines and build methods by reflection, so it
 * breaks if either is renamed or its parameter type changes.
 */
package com.ralrino.service.transcribe;

import static com.ralrino.RunningCallnote.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralrino.conversation.ConversationType;
import com.ralrino.dao.Call;
import com.ralrino.dao.RecordType;
import com.ralrino.service.CallService;
import com.ralrino.service.subtitles.SubtitleLineDto;
import com.ralrino.service.subtitles.SubtitlesServiceImpl;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The rules the transcription and subtitles rest on: the text built from the server's lines, the states of its
 * answers, and the times of an .srt file.
 */
class TranscriptionRulesTest {

    @Test
    void theTextHasAHeaderAtEachChangeOfSpeakerTimedByTheFirstLineOfItsRun() throws Exception {
        // Two AUTHOR lines, one PARTICIPANTS line, then a line with a null marker. Timestamps and
        // ends are in milliseconds.
        String lines = "[{\"value\":\"good morning\",\"marker\":\"AUTHOR\",\"timestamp\":180,\"end\":1850},"
                + "{\"value\":\"how are you\",\"marker\":\"AUTHOR\",\"timestamp\":2000,\"end\":2900},"
                + "{\"value\":\"call me back\",\"marker\":\"PARTICIPANTS\",\"timestamp\":63490,\"end\":64960},"
                + "{\"value\":\"unknown voice\",\"marker\":null,\"timestamp\":3725000,\"end\":3726000}]";
        // The null-marker line joins the Participants run, so it gets no header of its own. Header
        // times are cut to whole seconds from the first line of the run only: 180 and 1850 give
        // 00:00 - 00:01 (the run's later end of 2900 is ignored), and 63490 and 64960 give 01:03 -
        // 01:04.
        assertEquals("<font color=\"#2f2f2f\" face=\"Open Sans Semibold\" size=\"2\"><font color=\"#909090\">Me [00:00 - 00:01]:</font>\n"
                + "- good morning\n- how are you\n\n"
                + "<font color=\"#27a98a\">Participants [01:03 - 01:04]:</font>\n"
                + "- call me back\n- unknown voice\n</font>", build(lines));
        // no lines still make a transcription
        assertEquals("<font color=\"#2f2f2f\" face=\"Open Sans Semibold\" size=\"2\"></font>", build("[]"));
    }

    @Test
    void answersAreReadByTheirUpperCaseNamesAndAnythingElseIsNotFound() {
        assertEquals(PayPalPaymentState.CREATED, PayPalPaymentState.parse("CREATED"));
        assertEquals(PayPalPaymentState.APPROVED, PayPalPaymentState.parse("APPROVED"));
        // Parsing is case-sensitive, so the lower-case name is not found.
        assertEquals(PayPalPaymentState.NOT_FOUND, PayPalPaymentState.parse("approved"));
        assertEquals(TranscriptionStatus.FINISHED, TranscriptionStatus.parse("FINISHED"));
        // A name outside the enum gives NOT_FOUND rather than an exception.
        assertEquals(TranscriptionStatus.NOT_FOUND, TranscriptionStatus.parse("DONE"));
    }

    @Test
    void subtitlesAreWrittenWithHoursMinutesSecondsAndThreeDigitMillisecondsAndReadBack() throws Exception {
        File folder = Files.createTempDirectory("subtitles").toFile();
        Call call = new Call();
        // The subtitles are read back through call.getSubtitles(), which here finds call.srt next
        // to call.mp4 in the same folder.
        call.setFilePath(new File(folder, "call.mp4").getPath());
        SubtitlesServiceImpl subtitles = bean(SubtitlesServiceImpl.class);
        // Times are given in seconds. For example, 3725.25 s is 1 h 2 min 5.25 s, which should be
        // written as 01:02:05,250.
        subtitles.writeToFile(new File(folder, "call.srt").getPath(), Arrays.asList(
                new SubtitleLineDto(1, "good morning", 0.18, 1.85),
                new SubtitleLineDto(2, "call me back", 65.0, 66.5),
                new SubtitleLineDto(3, "bye", 3725.25, 3726.0)));
        assertEquals(Arrays.asList("1", "00:00:00,180 --> 00:00:01,850", "good morning", "",
                "2", "00:01:05,000 --> 00:01:06,500", "call me back", "",
                "3", "01:02:05,250 --> 01:02:06,000", "bye", ""),
                FileUtils.readLines(call.getSubtitles(), StandardCharsets.UTF_8));
        List<SubtitleLineDto> read = subtitles.getSubtitlesFromFile(call);
        // Read back, the start times are in microseconds: 0.18 s becomes 180000.0 and 65 s becomes
        // 65000000.0.
        assertEquals(Arrays.asList(180_000.0, 65_000_000.0, 3_725_250_000.0),
                read.stream().map(line -> line.start).collect(Collectors.toList()));
        assertEquals("call me back", read.get(1).value);
    }

    @Test
    void anOrderForACallWithoutItsAudioIsNotLeftUploading() throws Exception {
        // The call has no media file, and add is given an empty string.
        Call call = bean(CallService.class).create(RecordType.Audio, ConversationType.ZOOM);
        TranscribeService service = bean(TranscribeService.class);
        service.add(call, "");
        assertFalse(service.isUploadingProcess(call));
    }

    /** The transcription text that the service keeps for the lines the server answers. */
    private static String build(String lines) throws Exception {
        TranscribeServiceImpl service = bean(TranscribeServiceImpl.class);
        Method parse = TranscribeServiceImpl.class.getDeclaredMethod("parseLines", String.class);
        Method build = TranscribeServiceImpl.class.getDeclaredMethod("build", List.class);
        // Both methods are private, so they must be made accessible before invoke.
        parse.setAccessible(true);
        build.setAccessible(true);
        // The list that parseLines returns is passed straight to build, as the service does with a
        // server answer.
        return (String) build.invoke(service, parse.invoke(service, lines));
    }
}
