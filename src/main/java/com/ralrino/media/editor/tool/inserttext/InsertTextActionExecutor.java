/*
 * Renders the action's text image over a black canvas of the requested size, pairs it with silent
 * stereo audio, and writes an MPEG-4 clip at 25 fps. The clip lasts exactly the action's duration.
 * Size, overlay position and sample rate come from the base executor and the requested metadata,
 * and the output file is checked once ffmpeg returns.
 */
package com.ralrino.media.editor.tool.inserttext;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.TextActionExecutor;
import com.ralrino.media.editor.tool.UserAction;

import javax.annotation.Resource;

@Resource(name = "insertText")
public class InsertTextActionExecutor extends TextActionExecutor {

    public InsertTextActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath, requestedMetadata);
    }

    @Override
    public void execute() throws Exception {
        InsertTextAction insertTextAction = (InsertTextAction) action;
        // Input 0 is the black canvas, input 1 is the image, and input 2 is the silence. The
        // filter places input 1 over input 0 at the overlay position and labels the result
        // [overlay], which is mapped as the video. Audio is taken from input 2, and -t bounds the
        // otherwise endless generated sources.
        String commandText = getFFMPEGPath() + "  -y "
            + " -f lavfi -i color=black:s=" + getSizeString("x") + " -i \"" + insertTextAction.getImagePath() + "\""
            + " -f lavfi "
            + " -i anullsrc=channel_layout=stereo:sample_rate=" + requestedMetadata.getAudioFormat().getSampleRate()
            + "  -s " + getSizeString("*")
            + " -vcodec mpeg4 -pix_fmt yuv420p -r 25"
            + "  -filter_complex \"[0:v][1:v] overlay=" + getOverlayPosition() + "[overlay]\" "
            + " -t " + convertMicrosecondsToTime(insertTextAction.getDuration())
            + " -map [overlay]:v  -map 2:a"
            + "  -avoid_negative_ts 1 "
            + " -loglevel quiet"
            + " \"" + outputFilePath + "\"";

        executeCommand(commandText);
        checkIfFileExist(outputFilePath);
    }
}
