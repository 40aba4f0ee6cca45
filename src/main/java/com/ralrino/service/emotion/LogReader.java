/*
 * Gives access to the frames of an emotions log, either all at once or the frame in effect at a
 * timestamp.
 */
package com.ralrino.service.emotion;

public interface LogReader {

    FrameData getFrameDataByTimestamp(float timestamp);

    FrameData[] getFrames();
}
