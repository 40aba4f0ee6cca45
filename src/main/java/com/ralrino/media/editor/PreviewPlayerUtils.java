package com.ralrino.media.editor;

import com.ralrino.media.editor.tool.ImageOverlayAction;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.addtextoverlay.AddTextOverlayAction;
import com.ralrino.tools.ImageUtils;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws the titles and images that the editor's actions will add onto the preview's frames, the way the saved file
 * shows them: an overlay at its position over the frame, a stand-alone title or an inserted image centred on black.
 */
public class PreviewPlayerUtils {

    public static IVideoPicture addImageOverlay(IVideoPicture picture, AddTextOverlayAction action) throws IOException {
        BufferedImage frame = ImageUtils.convert(picture);
        Point position = action.getPosition();
        draw(frame, ImageIO.read(new File(action.getImagePath())), position.getX(), position.getY());
        return ImageUtils.convert(picture.getPixelType(), frame, picture.getTimeStamp());
    }

    public static IVideoPicture addStandAloneImageOverlay(IVideoPicture picture, ImageOverlayAction action) throws IOException {
        BufferedImage frame = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        BufferedImage image = ImageIO.read(new File(action.getImagePath()));
        draw(frame, image, (frame.getWidth() - image.getWidth()) / 2, (frame.getHeight() - image.getHeight()) / 2);
        return ImageUtils.convert(picture.getPixelType(), frame, picture.getTimeStamp());
    }

    private static void draw(BufferedImage frame, BufferedImage image, int x, int y) {
        Graphics2D graphics = frame.createGraphics();
        graphics.drawImage(image, x, y, null);
        graphics.dispose();
    }
}
