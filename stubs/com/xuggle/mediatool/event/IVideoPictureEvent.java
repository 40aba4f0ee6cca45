package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IVideoPicture;

/**
 * Stands in for Xuggler's IVideoPictureEvent (com.xuggle.mediatool.event, served by no registry): a decoded picture
 * handed down a chain of media listeners.
 */
public interface IVideoPictureEvent {

    IVideoPicture getPicture();

    /** The time stamp of the picture, in microseconds. */
    Long getTimeStamp();
}
