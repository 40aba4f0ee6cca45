package com.xuggle.mediatool.event;

/**
 * Stands in for Xuggler's ICloseEvent (com.xuggle.mediatool.event, served by no registry): a media reader has reached
 * the end of its file or was closed.
 */
public interface ICloseEvent {
}
