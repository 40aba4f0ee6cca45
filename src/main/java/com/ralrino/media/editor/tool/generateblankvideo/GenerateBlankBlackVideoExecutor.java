/*
 * Generates a very short black clip with silent stereo audio. The frame size and sample rate come
 * from the requested metadata, and the stream encoding options come from the base executor's
 * helpers.
 */
package com.ralrino.media.editor.tool.generateblankvideo;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.MediaActionExecutor;

public class GenerateBlankBlackVideoExecutor extends MediaActionExecutor {

    public GenerateBlankBlackVideoExecutor(String outputFilePath, Metadata requestedMetadata) {
        // No action is passed, because the clip is built entirely from generated sources and reads
        // no input file.
        super(null, outputFilePath, requestedMetadata);
    }

    @Override
    public void execute() throws Exception {
        // Both lavfi sources are generated without an end. The -t of 50,000 µs and -shortest are
        // what stop the output.
        String commandText = getFFMPEGPath() + " -y "
            + " -f lavfi -i color=black:s=" + getSizeString("x")
            + "  -f lavfi "
            + " -i anullsrc=channel_layout=stereo:sample_rate=" + requestedMetadata.getAudioFormat().getSampleRate()
            + "  -t " + convertMicrosecondsToTime(50000L)
            + " " + getAudioStreamFFMpegOptions()
            + getVideoStreamFFMpegOptions()
            + " -loglevel quiet  -avoid_negative_ts 1  -loglevel quiet"
            + "  -shortest \"" + outputFilePath + "\"";
        executeCommand(commandText);
        checkIfFileExist(outputFilePath);
    }
}
