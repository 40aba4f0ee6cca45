/*
 * Copies BGR24 picture bytes into TYPE_3BYTE_BGR images and back, scaling with Java2D bilinear
 * drawing, unlike Xuggler, which scales through FFmpeg's resampler.
 */
package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * Stands in for Xuggler's BgrConverter (com.xuggle.xuggler.video, served by no registry): converts between BGR24
 * pictures of one size and TYPE_3BYTE_BGR images of another, scaling where the sizes differ.
 */
public class BgrConverter implements IConverter {

    private final int pictureWidth;
    private final int pictureHeight;
    private final int imageWidth;
    private final int imageHeight;

    /**
     * pictureType is ignored in this stub, unlike Xuggler, whose converter rejects pictures of
     * another pixel type.
     */
    public BgrConverter(IPixelFormat.Type pictureType, int pictureWidth, int pictureHeight, int imageWidth, int imageHeight) {
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    @Override
    public BufferedImage toImage(IVideoPicture picture) {
        BufferedImage image = new BufferedImage(picture.getWidth(), picture.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        System.arraycopy(picture.getData().getByteArray(0, picture.getSize()), 0, pixels, 0, pixels.length);
        return scale(image, imageWidth, imageHeight);
    }

    @Override
    public IVideoPicture toPicture(BufferedImage image, long timeStamp) {
        BufferedImage bgr = scale(image, pictureWidth, pictureHeight);
        byte[] pixels = ((DataBufferByte) bgr.getRaster().getDataBuffer()).getData();
        return IVideoPicture.make(pixels.clone(), pictureWidth, pictureHeight, timeStamp);
    }

    private static BufferedImage scale(BufferedImage image, int width, int height) {
        if (image.getType() == BufferedImage.TYPE_3BYTE_BGR && image.getWidth() == width && image.getHeight() == height
                && ((DataBufferByte) image.getRaster().getDataBuffer()).getData().length == width * height * 3) {
            return image;
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        return scaled;
    }
}
