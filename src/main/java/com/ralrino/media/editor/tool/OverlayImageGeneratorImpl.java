/*
 * Snapshots a JavaFX WebView into an AWT image and optionally fades it by an opacity factor. It
 * then trims one pixel from the right and bottom, shrinks the image by ratio, and writes it as a
 * PNG to a new temporary path from FileService, returning the canonical path. Node.snapshot has to
 * run on the JavaFX application thread, so generate must be called there.
 */
package com.ralrino.media.editor.tool;

import com.ralrino.service.FileService;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.WritableImage;
import javafx.scene.web.WebView;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OverlayImageGeneratorImpl implements OverlayImageGenerator {

    @Autowired
    private FileService fileService;

    @Autowired
    public OverlayImageGeneratorImpl(FileService fileService){
        this.fileService = fileService;
    }

    public String generate(WebView webView, float opacity, double ratio) throws Exception {
        File destFile = new File(fileService.getTemporaryFilePath("png"));

        WritableImage snapshot = webView.snapshot(new SnapshotParameters(), null);
        BufferedImage renderedImage = SwingFXUtils.fromFXImage(snapshot, null);
        if (opacity < 1)
            renderedImage = makeImageTransparent(renderedImage, opacity);
        renderedImage = removeRightAndBottomBorders(renderedImage);
        // Divides by ratio and adds 1 before truncating. Example: a trimmed 459-by-184 image at
        // ratio 2 gives 229.5+1 → 230 wide and 92+1 → 93 high.
        renderedImage = scale(renderedImage, (int) (renderedImage.getWidth()/ratio + 1), (int) (renderedImage.getHeight()/ratio + 1));
        ImageIO.write(renderedImage, "png", destFile);

        return destFile.getCanonicalPath();
    }

    private BufferedImage makeImageTransparent(BufferedImage image, float opacity) throws Exception {
            BufferedImage tmpImg = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g2d = (Graphics2D) tmpImg.getGraphics();
            // SrcOver.derive(opacity) scales each source pixel's alpha by opacity as it is drawn
            // onto the fully transparent ARGB canvas; an opacity of 0.5 halves it.
            g2d.setComposite(AlphaComposite.SrcOver.derive(opacity));
            g2d.drawImage(image, 0, 0, null);
        return tmpImg;
    }

    private BufferedImage removeRightAndBottomBorders(BufferedImage image){
        // Drawing at the origin onto a canvas one pixel smaller clips off the last column and row.
        // A one-pixel-wide or one-pixel-high input gives a zero dimension, which the BufferedImage
        // constructor rejects with IllegalArgumentException.
        BufferedImage tmpImg = new BufferedImage(image.getWidth() - 1, image.getHeight() - 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = (Graphics2D) tmpImg.getGraphics();
        g2d.drawImage(image, 0, 0, null);
        return tmpImg;
    }

    private BufferedImage scale(BufferedImage image, int targetWidth, int targetHeight){
        // Reuses the source image type, which is ARGB after trimming, so transparency survives the
        // bilinear resize.
        BufferedImage resized = new BufferedImage(targetWidth, targetHeight, image.getType());
        Graphics2D g = resized.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, targetWidth, targetHeight, 0, 0, image.getWidth(),
                image.getHeight(), null);
        g.dispose();
        return resized;
    }
}
