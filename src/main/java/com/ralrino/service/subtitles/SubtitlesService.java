/*
 * Declares fetching, checking, regenerating, reading and writing of per-call .srt subtitle files,
 * along with the shared constants.
 */
package com.ralrino.service.subtitles;

import com.ralrino.dao.Call;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface SubtitlesService {

    /**
     * MILLIS_IN_SECOND turns seconds into milliseconds when cues are written; the other factors
     * rebuild a number from an hh:mm:ss,mmm string.
     */
    Long MILLIS_IN_SECOND = 1000L;
    Long NANOS_IN_SECOND = 1000000L;
    Long NANOS_IN_HOUR = 60 * 60 * NANOS_IN_SECOND;
    Long NANOS_IN_MINUTE = 60 * NANOS_IN_SECOND;
    Long NANOS_IN_MILLIS = 1000L;
    String TRANSCRIPTION_TEXT = "transcriptionText";
    String LOCALE = "locale";
    String SUBTITLES_SEPARATOR = "-->";


    boolean getSubtitles(Call call);

    boolean isEnabled();

    Boolean hasSubtitlesBeenProcessed(File file);

    boolean regenerateSubtitles(String text, Long callId) throws Exception;

    List<SubtitleLineDto> getSubtitlesFromFile(Call call) throws IOException;

    void writeToFile(String filePath, List<SubtitleLineDto> frames) throws IOException;
}
