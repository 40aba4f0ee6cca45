package com.xuggle.mediatool.event;

import com.xuggle.xuggler.IAudioSamples;

/**
 * Stands in for Xuggler's AudioSamplesEvent (com.xuggle.mediatool.event, served by no registry).
 */
public class AudioSamplesEvent implements IAudioSamplesEvent {

    private final IAudioSamples samples;

    /** The source and the stream index are Xuggler's routing details; nothing here reads them. */
    public AudioSamplesEvent(Object source, IAudioSamples samples, int streamIndex) {
        this.samples = samples;
    }

    @Override
    public IAudioSamples getAudioSamples() {
        return samples;
    }

    @Override
    public Long getTimeStamp() {
        return samples.getTimeStamp();
    }
}
