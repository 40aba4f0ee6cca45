package com.xuggle.xuggler.video;

import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;

/**
 * Stands in for Xuggler's IConverter (com.xuggle.xuggler.video, served by no registry): turns decoded pictures into
 * images and back.
 */
public interface IConverter {

    /**
     * Xuggler's IConverter also reports its types and resampling.
     */
    BufferedImage toImage(IVideoPicture picture);

    IVideoPicture toPicture(BufferedImage image, long timeStamp);
}
