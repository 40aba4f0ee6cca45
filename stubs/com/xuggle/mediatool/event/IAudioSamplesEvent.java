package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IAudioSamples;

/**
 * Stands in for Xuggler's IAudioSamplesEvent (com.xuggle.mediatool.event, served by no registry): decoded audio
 * samples handed down a chain of media listeners.
 */
public interface IAudioSamplesEvent {

    IAudioSamples getAudioSamples();

    /** The time stamp of the samples, in microseconds. */
    Long getTimeStamp();
}
