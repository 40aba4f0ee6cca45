package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

/**
 * Stands in for Xuggler's VideoPictureEvent (com.xuggle.mediatool.event, served by no registry).
 */
public class VideoPictureEvent implements IVideoPictureEvent {

    private final IVideoPicture picture;

    public VideoPictureEvent(IVideoPicture picture) {
        this.picture = picture;
    }

    @Override
    public IVideoPicture getPicture() {
        return picture;
    }

    @Override
    public Long getTimeStamp() {
        return picture.getTimeStamp();
    }
}
