/*
 * Cuts one time span out of a media file with a single ffmpeg command that seeks to the start and
 * copies the audio and video streams without re-encoding. The action supplies the input path and
 * times. The output goes to the path given at construction and must exist afterwards, or
 * checkIfFileExist reports the failure.
 */
package com.ralrino.media.editor.tool.cutfile;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.MediaActionExecutor;
import com.ralrino.media.editor.tool.UserAction;

import java.io.File;

import javax.annotation.Resource;

@Resource(name = "cutFile")
public class CutFileActionExecutor extends MediaActionExecutor { 

    public CutFileActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath,  requestedMetadata);
    }

    @Override
    public void execute() throws Exception {
        CutFileAction cutFileAction = (CutFileAction) action;
        File editedFile = new File(action.getInputFilePath());
        String ffmpegPath = getFFMPEGPath();
        Long startTime = cutFileAction.getStartTime();
        // Starts beyond 1,000,000 µs are pulled 300,000 µs earlier. For a start of 5,000,000 the
        // seek becomes 4,700,000, while a start of 800,000 is left unchanged.
        long MINIMAL_VALUE_TO_MODIFY = 1000000L;
        long CORRECTION_OFFSET = 300000L;
        if (startTime > MINIMAL_VALUE_TO_MODIFY) {
            startTime = startTime - CORRECTION_OFFSET;
        }

        // The length is computed from the action's unadjusted times. A cut from 5 s to 8 s
        // therefore seeks to 4.7 s and keeps 3 s, ending at 7.7 s.
        String commandText =
            ffmpegPath + "  -y  -ss " + convertMicrosecondsToTime(startTime) + "  -i \"" + editedFile.getCanonicalPath() + "\""
                + "  -ss 0  -t "
                + convertMicrosecondsToTime(cutFileAction.getEndTime() - cutFileAction.getStartTime())
                + "  -acodec copy -vcodec copy  -avoid_negative_ts 1  -loglevel quiet"
                + "  -shortest \"" + outputFilePath + "\"";
        executeCommand(commandText);
        checkIfFileExist(outputFilePath);
    }

}
