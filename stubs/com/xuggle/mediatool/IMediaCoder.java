package com.xuggle.mediatool;

import com.xuggle.xuggler.IContainer;

/**
 * Stands in for Xuggler's IMediaCoder (com.xuggle.mediatool, served by no registry): a media reader or writer over
 * one container.
 */
public interface IMediaCoder {

    IContainer getContainer();

    void open();

    void close();
}
