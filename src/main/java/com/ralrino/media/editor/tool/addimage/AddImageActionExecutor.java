/*
 * Renders an image insert as a standalone clip. It reads the image to learn its size and centres
 * it on a black canvas of the requested dimensions. It pairs that with silent stereo audio at the
 * requested sample rate and encodes the result with ffmpeg for the action's duration. Once the
 * output is confirmed to exist, the source image file is removed.
 */
package com.ralrino.media.editor.tool.addimage;

import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.MediaActionExecutor;
import com.ralrino.media.editor.tool.UserAction;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.annotation.Resource;
import javax.imageio.ImageIO;

@Resource(name = AddImageAction.TYPE)
public class AddImageActionExecutor extends MediaActionExecutor {
    public AddImageActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath, requestedMetadata);
    }


    @Override
    public void execute() throws Exception {
        AddImageAction addImageAction = (AddImageAction) action;
        // The image is decoded only for its pixel width and height; ImageIO.read returns null for
        // a format it cannot read, which then fails at getWidth.
        BufferedImage image = ImageIO.read(new File(addImageAction.getImagePath()));


        // Integer halves of the spare space centre the image. A 1280x720 canvas and a 400x300
        // image give offsets 440 and 210, and an image larger than the canvas gives negative
        // offsets.
        int offsetX = (this.requestedMetadata.getWidth() - image.getWidth()) / 2;
        int offsetY = (this.requestedMetadata.getHeight() - image.getHeight()) / 2;

        // Inputs are numbered 0 silent audio, 1 black canvas and 2 looped image. Every input is
        // endless, so -t is what bounds the clip length, and the image is overlaid on the canvas
        // as [images].
        String commandText = getFFMPEGPath() + " -y " +
                " -f lavfi " +
                " -i anullsrc=channel_layout=stereo:sample_rate=" + this.requestedMetadata.getAudioFormat().getSampleRate() +
                " " +
                " -f lavfi" +
                " -i color=black:s=" + getSizeString("x") +
                " " +
                " -loop 1 " +
                " -i \"" + addImageAction.getImagePath() + "\" " +
                "-filter_complex \"[1:v][2:v] " +
                " overlay=" + offsetX + ":" + offsetY + "[images]\" " +
                " -t " + convertMicrosecondsToTime(addImageAction.getDuration()) +
                " " +
                " -map \"[images]:v\" " +
                " -map \"0:a\" " +
                " -vcodec mpeg4 " +
                " -acodec aac " +
                " -b:a 128k " +
                " -ar " + this.requestedMetadata.getAudioFormat().getSampleRate() +
                " " +
                " -qscale:v 3 " +
                " -s " + getSizeString("*") +
                " " +
                " -loglevel quiet " +
                " -shortest \"" + this.outputFilePath + "\"";
        executeCommand(commandText);
        // The check comes before the delete, so if the output is missing the exception leaves the
        // source image in place.
        checkIfFileExist(this.outputFilePath);
        deleteFile(addImageAction.getImagePath());
    }
}
