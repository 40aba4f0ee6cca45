/*
 * All faces found at one timestamp of the video. The faces array is stored and returned as the
 * same reference, not copied.
 */
package com.ralrino.service.emotion;

public class FrameData {
    private float timestamp;
    private Face[] faces;

    public FrameData(float timestamp, Face[] faces) {
        this.timestamp = timestamp;
        this.faces = faces;
    }

    public float getTimestamp() {
        return timestamp;
    }

    public Face[] getFaces() {
        return faces;
    }
}
