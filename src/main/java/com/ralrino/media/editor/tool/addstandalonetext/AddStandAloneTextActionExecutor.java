/*
 * Builds the stand-alone text segment with ffmpeg. A black canvas of the requested size gets the
 * looped text image overlaid, and the audio of the source file's matching span is copied beneath
 * it. The overlay image is deleted after the run, before the output is checked.
 */
package com.ralrino.media.editor.tool.addstandalonetext;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.TextActionExecutor;
import com.ralrino.media.editor.tool.UserAction;

import javax.annotation.Resource;

@Resource(name = AddStandAloneTextAction.TYPE)
public class AddStandAloneTextActionExecutor extends TextActionExecutor {
    public AddStandAloneTextActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath, requestedMetadata);
    }

    @Override
    public void execute() throws Exception {
        AddStandAloneTextAction standAloneTextAction = (AddStandAloneTextAction) action;

        // Inputs are 0 black canvas, 1 looped text image and 2 the source file. The -ss before the
        // third -i seeks that input alone to the start time, and the -t after it applies to the
        // output. For example, start 2,000,000 and end 5,000,000 give a 3,000,000 microsecond
        // clip. Only the source's audio is mapped, copied without re-encoding.
        String commandText = getFFMPEGPath() + " -y " +
                " -f lavfi " +
                "-i color=black:s=" + getSizeString("x") +
                " " +
                " -loop 1 " +
                " -i \"" + standAloneTextAction.getImagePath() + "\"" +
                " -ss " + convertMicrosecondsToTime(standAloneTextAction.getStartTime()) +
                " " +
                " -i \"" + standAloneTextAction.getInputFilePath() + "\" " +

                " -t " + convertMicrosecondsToTime(standAloneTextAction.getEndTime() - standAloneTextAction.getStartTime()) +
                " " +
                " -filter_complex \"[0:v][1:v] " +
                " overlay=" + getOverlayPosition() + "[images]\" " +
                " -map \"[images]:v\" " +
                " -map 2:a " +
                " -acodec copy " +
                " -vcodec mpeg4 " +
                " -pix_fmt yuv420p " +
                " -avoid_negative_ts 1 " +
                " -loglevel quiet " +
                " -shortest \"" + this.outputFilePath + "\"";
        executeCommand(commandText);
        // Deleting before checking means the text image is removed even when the output turns out
        // to be missing.
        deleteFile(standAloneTextAction.getImagePath());
        checkIfFileExist(this.outputFilePath);
    }
}
