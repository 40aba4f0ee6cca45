/*
 * Repairs a media file in place by reading it twice in one ffmpeg run. The copy opened with a
 * 0.082 s seek supplies the audio, and the unseeked copy supplies the video, with both streams
 * copied rather than re-encoded. The result goes to a temporary mp4 from FileService, which then
 * replaces the original at the same path.
 */
package com.ralrino.media.editor.tool.removeexcessframes;

import com.ralrino.media.editor.tool.MediaActionExecutor;
import com.ralrino.media.editor.tool.UserAction;
import com.ralrino.service.FileService;

public class RemoveExcessFramesExecutor extends MediaActionExecutor {

    private FileService fileService;

    public RemoveExcessFramesExecutor(UserAction action, FileService fileService) {
        // No output path or metadata is needed, because the result overwrites the input file.
        super(action, null, null);
        this.fileService = fileService;
    }


    @Override
    public void execute() throws Exception {
        RemoveExcessFramesAction action = (RemoveExcessFramesAction) this.action;
        String tmpFileName = fileService.getTemporaryFilePath("mp4");
        String commandText = getFFMPEGPath()

            + " -y -ss 0.082"
            + " -i \"" + action.getInputFilePath() + "\""
            + " -i \"" + action.getInputFilePath() + "\""
            + " -map 1:v"
            + " -map 0:a"
            + " -vcodec copy"
            + " -acodec copy"
            + " -avoid_negative_ts 1 "
            + " \"" + tmpFileName + "\"";
        executeCommand(commandText);
        checkIfFileExist(tmpFileName);
        // The original is deleted only after the temporary file has been confirmed to exist, and
        // the rename then restores the original path.
        deleteFile(action.getInputFilePath());
        renameFile(tmpFileName, action.getInputFilePath());
    }
}
