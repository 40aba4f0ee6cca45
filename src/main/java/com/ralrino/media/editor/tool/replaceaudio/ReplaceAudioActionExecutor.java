/*
 * Replaces the audio of one span of a file with another file's audio. First it measures the new
 * audio through Metadata. If that audio is shorter than the span, it concatenates copies of the
 * audio into a temporary mp3. One ffmpeg command then seeks the input to the span start, copies
 * its video, encodes the chosen audio with the requested options, and cuts both to the span
 * length. The temporary mp3 is deleted after the command runs, and only then is the output
 * checked.
 */
package com.ralrino.media.editor.tool.replaceaudio;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.MediaActionExecutor;
import com.ralrino.media.editor.tool.UserAction;
import com.ralrino.media.editor.tool.concatenatefiles.ConcatenateFilesAction;
import com.ralrino.media.editor.tool.concatenatefiles.ConcatenateFilesActionExecutor;

import java.io.File;
import java.util.ArrayList;

public class ReplaceAudioActionExecutor extends MediaActionExecutor {

    public ReplaceAudioActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath, requestedMetadata);
    }

    @Override
    public void execute() throws Exception {
        ReplaceAudioAction replaceAction = (ReplaceAudioAction) action;
        // This is the replacement audio's duration, which is compared against the span length in
        // the same time unit.
        Long audioLength = getMediaLength(replaceAction.getAudioFilePath());
        Long videoLength = replaceAction.getEndTime() - replaceAction.getStartTime();
        String audioFilePath = replaceAction.getAudioFilePath();
        boolean deleteSourceAudio = false;
        if (audioLength < videoLength) {
            // The copy count is rounded up so the repeated audio covers the span. For a 10,000,000
            // span and 3,000,000 of audio, the ratio 3.33 becomes 4 copies, giving 12,000,000.
            int times = (int) Math.ceil(videoLength.doubleValue() / audioLength.doubleValue());
            audioFilePath = this.repeatAudio(replaceAction.getAudioFilePath(), times, this.outputFilePath);
            deleteSourceAudio = true;
        }

        // Video is taken from input 0, the seeked original, and audio from input 1, which plays
        // from its own beginning. The -t option and -shortest limit the output to the span.
        String commandText =
            getFFMPEGPath() + "  -y  " +
                "-ss " + convertMicrosecondsToTime(replaceAction.getStartTime()) + "  " +
                "-i \"" + replaceAction.getInputFilePath() + "\" " +
                " -i \"" + audioFilePath + "\"" + "  " +
                "-t " + convertMicrosecondsToTime(replaceAction.getEndTime() - replaceAction.getStartTime()) + "  " +
                "-vcodec copy " +
                getAudioStreamFFMpegOptions() + " " +
                "-map 0:v  -map 1:a " +
                " -avoid_negative_ts 1  -loglevel quiet" +
                "  -shortest \"" + outputFilePath + "\"";
        executeCommand(commandText);
        // Only the generated repeat file is deleted; the caller's audio file is kept.
        if (deleteSourceAudio) {
            deleteFile(audioFilePath);
        }
        checkIfFileExist(outputFilePath);
    }

    private Long getMediaLength(String mediaFilePath) throws Exception {
        // Reads duration through a full Metadata build of the file.
        Metadata metadata = new Metadata(new File(mediaFilePath), null, new LocaleMessageSource(), false);
        return metadata.getDuration();
    }

    /**
     * Builds a list naming the same file times over and concatenates it into an mp3 whose name is
     * derived from the output path. For example, out.mp4 becomes out_repeated_audio.mp3.
     */
    private String repeatAudio(String audioFilePath, int times, String outputFilePath) throws Exception {
        ArrayList<String> audioFiles = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            audioFiles.add(audioFilePath);
        }
        String newAudioFilePath = outputFilePath.replace(".mp4", "_repeated_audio.mp3");
        ConcatenateFilesAction operation = new ConcatenateFilesAction(audioFiles);
        // Keeps the listed inputs, which are all the same source audio file.
        operation.setDeleteSourceFiles(false);
        ConcatenateFilesActionExecutor executor = new ConcatenateFilesActionExecutor(operation, newAudioFilePath, requestedMetadata);
        executor.execute();
        return newAudioFilePath;
    }
}
