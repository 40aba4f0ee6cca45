package com.ralrino.media.editor;

public interface ResolutionListener {

    /**
     * The ratio of the recorded window has changed during the recording
     */
    public void ratioChanged();
}
