/*
 * Describes replacing the audio of one time span of a file with the audio of another file. The
 * action carries the input path, the span's start and end, and the source audio path. It
 * implements both ModifyPartAction and ModifyAudioAction and reports the REPLACE_AUDIO type.
 */
package com.ralrino.media.editor.tool.replaceaudio;

import com.ralrino.media.editor.tool.ModifyAudioAction;
import com.ralrino.media.editor.tool.ModifyPartAction;
import com.ralrino.media.editor.tool.UserAction;

public class ReplaceAudioAction extends UserAction implements ModifyPartAction , ModifyAudioAction {

    public static final String TYPE = "REPLACE_AUDIO";

    @Override
    public String getType() {
        return TYPE;
    }

    /**
     * Path of the audio file whose stream replaces the input file's audio
     */
    private String audioFilePath;

    /**
     * The span is stored through the base class setters, so getStartTime and getEndTime return it.
     */
    public ReplaceAudioAction(String inputFilePath, Long startTime, Long endTime, String audioFilePath) {
        setInputFilePath(inputFilePath);
        setStartTime(startTime);
        setEndTime(endTime);
        this.audioFilePath = audioFilePath;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    /**
     * Builds a new action from the same four values.
     */
    @Override
    public UserAction cloneOperation() {
        return new ReplaceAudioAction(getInputFilePath(), getStartTime(), getEndTime(), audioFilePath);
    }
}
