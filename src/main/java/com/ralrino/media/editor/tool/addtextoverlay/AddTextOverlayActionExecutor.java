/*
 * Overlays a text image onto part of an existing file in two ffmpeg passes. First the span from
 * start to end is cut into a temporary mp4 through the cut-file executor. Then the image is drawn
 * onto that fragment's video at the action's position. Both the text image and the temporary
 * fragment are deleted afterwards, and only then is the output checked.
 */
package com.ralrino.media.editor.tool.addtextoverlay;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.TextActionExecutor;
import com.ralrino.media.editor.tool.UserAction;
import com.ralrino.media.editor.tool.cutfile.CutFileAction;
import com.ralrino.media.editor.tool.cutfile.CutFileActionExecutor;
import com.ralrino.service.FileService;

import javax.annotation.Resource;

@Resource(name = AddTextOverlayAction.TYPE)
public class AddTextOverlayActionExecutor extends TextActionExecutor {
    /**
     * Used only to obtain the temporary path for the cut fragment.
     */
    private FileService fileService;

    public AddTextOverlayActionExecutor(UserAction action, String outputFilePath,
                                        Metadata requestedMetadata, FileService fileService) {
        super(action, outputFilePath, requestedMetadata);
        this.fileService = fileService;
    }

    @Override
    public void execute() throws Exception {
        AddTextOverlayAction addTextOverlayAction = (AddTextOverlayAction) action;
        // The overlay runs on the cut fragment, so the -ss 0 below starts at the fragment's first
        // frame rather than at the action's start time.
        String inputFilePath = cutFragment(action.getInputFilePath(),
                addTextOverlayAction.getStartTime(), addTextOverlayAction.getEndTime());
        Point position = addTextOverlayAction.getPosition();
        String commandText = getFFMPEGPath() +
                "  -y " +
                " -i \"" + inputFilePath + "\" " +
                " -i \"" + addTextOverlayAction.getImagePath() + "\"" +
                " -ss 0 " +
                " -vcodec mpeg4 " +
                " -acodec copy " +
                getVideoStreamFFMpegOptions() +
                " -filter_complex \"[0:v][1:v] " +
                "overlay=" + position.getX() + ":" + position.getY() + "\" " +
                " -shortest " +
                " -avoid_negative_ts 1 " +
                " -loglevel quiet " +
                "\"" + this.outputFilePath + "\"";

        executeCommand(commandText);
        deleteFile(addTextOverlayAction.getImagePath());
        // The cut fragment is only an intermediate, so it is removed once the overlay command has
        // returned.
        deleteFile(inputFilePath);
        checkIfFileExist(this.outputFilePath);
    }

    /**
     * Runs a cut synchronously into a fresh temporary mp4 with the same requested metadata and
     * returns that path; the caller owns the file and must delete it.
     */
    protected String cutFragment(String inputFilePath, Long startTime, Long endTime) throws Exception {
        CutFileAction action = new CutFileAction(inputFilePath, startTime, endTime);
        String tmpFilePath = fileService.getTemporaryFilePath("mp4");
        CutFileActionExecutor executor = new CutFileActionExecutor(action,
                tmpFilePath, this.requestedMetadata);
        executor.execute();
        return tmpFilePath;
    }
}
