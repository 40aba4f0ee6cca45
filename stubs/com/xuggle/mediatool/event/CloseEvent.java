package com.xuggle.mediatool.event;

/**
 * Stands in for Xuggler's CloseEvent (com.xuggle.mediatool.event, served by no registry): sent once by a media reader
 * when it closes.
 */
public class CloseEvent implements ICloseEvent {
}
