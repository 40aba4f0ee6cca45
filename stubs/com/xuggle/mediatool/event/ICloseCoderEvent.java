package com.xuggle.mediatool.event;

/**
 * Stands in for Xuggler's ICloseCoderEvent (com.xuggle.mediatool.event, served by no registry): the type of a media
 * listener callback that the project's listeners implement; the FFmpeg readers and writers here never send it.
 */
public interface ICloseCoderEvent {
}
