/*
 * Holds one captured frame and its timestamp; ScreenCapture sets the timestamp in nanoseconds
 * since start, less the time spent paused.
 */
package com.ralrino.media;

import java.awt.image.BufferedImage;

/**
 * Video packet
 */
public class VideoPacket {

	/**
	 * Timestamp
	 */
	private long time;
	/**
	 * Image
	 */
	private BufferedImage image;

	public long getTime() {
		return time;
	}

	public BufferedImage getImage() {
		return image;
	}

	public VideoPacket(long time, BufferedImage image) {
		this.time = time;
		this.image = image;
	}

}
