/*
 * Captures the screen in a loop on its own thread and appends each frame, scaled and converted to
 * TYPE_3BYTE_BGR, as a timestamped VideoPacket to a queue shared with the MediaProcessor.
 * Subclasses replace init and capture to change the frame source. Frames are taken only while the
 * processor has a conversation and is not paused. After each frame the thread sleeps for the
 * interval minus the time the frame took, plus the PerformanceCounter's extra delay. When the
 * processor stops, capturing is set to false and the counter is stopped.
 */
package com.ralrino.media.capture;

import com.ralrino.media.MediaProcessor;
import com.ralrino.media.VideoPacket;
import com.ralrino.tools.Statistics;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Queue;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

/**
 * Screen capture
 */
public class ScreenCapture extends Thread {

	private MediaProcessor mediaProcessor;
	private boolean isCapturing;
	private Robot robot;
	private Queue<VideoPacket> packets;
	private PerformanceCounter counter;
	/**
	 * Target delay between frames in milliseconds; with the default 0 only the counter's interval
	 * slows capture.
	 */
	private long interval;

	public MediaProcessor getMediaProcessor() {
		return mediaProcessor;
	}

	public void setMediaProcessor(MediaProcessor mediaProcessor) {
		this.mediaProcessor = mediaProcessor;
	}

	public boolean isCapturing() {
		return isCapturing;
	}

	public void setCapturing(boolean isCapturing) {
		this.isCapturing = isCapturing;
	}

	public Queue<VideoPacket> getPackets() {
		return packets;
	}

	public void setPackets(Queue<VideoPacket> packets) {
		this.packets = packets;
	}

	public PerformanceCounter getCounter() {
		return counter;
	}

	public void setCounter(PerformanceCounter counter) {
		this.counter = counter;
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public ScreenCapture(MediaProcessor mediaProcessor, Queue<VideoPacket> packets) {
		setMediaProcessor(mediaProcessor);
		setPackets(packets);
	}

	private static final Logger log = Logger.getLogger(ScreenCapture.class);

	protected BufferedImage capture(Rectangle area) {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		BufferedImage image = robot.createScreenCapture(area);
		// Records how long the grab took in the shared statistics.
		Statistics.getMake().add(stopWatch.getTime());
		return image;
	}

	protected boolean init() {
		try {
			robot = new Robot();
			return true;
		} catch (AWTException e) {
			log.error(e);
		}
		return false;
	}

	@Override
	public void run() {
		// Capturing is set true even if init failed; the loop then does not run and the flag is
		// set back to false.
		boolean isInit = init();
		setCapturing(true);
		log.info("Started video capturing");
		while (getMediaProcessor().isStarted() && isInit) {
			long currentTime = System.currentTimeMillis();
			// Runs in one-second windows; only the processor stopping ends both loops.
			while (System.currentTimeMillis() - currentTime < 1000 && getMediaProcessor().isStarted()) {
				long sleepTime = getInterval();
				try {
					if (getMediaProcessor().hasConversation() && !getMediaProcessor().isPaused()) {
						// When the queue is full, waits 5 ms and checks again without capturing;
						// the continue skips the sleep below.
						if (getPackets().size() >= MediaProcessor.MAX_VIDEO_PACKET_COUNT) {
							sleepTime -= 5;
							Thread.sleep(5);
							continue;
						}
						StopWatch time = new StopWatch();
						time.start();
						Rectangle area = getMediaProcessor().getScreenArea();
						if (area == null)
							area = MediaProcessor.getFullScreen();
						BufferedImage screen = capture(area);
						// A null frame is skipped and the loop goes on at once, with no sleep.
						if (screen == null)
							continue;
						// Measured with System.nanoTime, so the start time and pause time must use
						// the same nanosecond base.
						long timestamp = System.nanoTime() - getMediaProcessor().getStartTime()
								- getMediaProcessor().getPauseTime();
						StopWatch stopWatch = new StopWatch();
						stopWatch.start();
						BufferedImage converted = MediaProcessor.convertToType(
								mediaProcessor.getScaledImage(screen), BufferedImage.TYPE_3BYTE_BGR);
						Statistics.getConvert().add(stopWatch.getTime());
						// With a maximum of N and N packets queued, this still adds one, giving
						// N+1.
						if (getPackets().size() <= MediaProcessor.MAX_VIDEO_PACKET_COUNT)
							getPackets().add(new VideoPacket(timestamp, converted));
						// For example, an interval of 40 ms and a frame that took 25 ms leaves 15
						// ms; a 60 ms frame goes to 0 and then gets the counter's delay added.
						sleepTime -= time.getTime();
					}
				} catch (Throwable e) {
					log.error("Capture error", e);
				}
				if (sleepTime < 0)
					sleepTime = 0;
				if (getCounter() != null)
					sleepTime += getCounter().getInterval();
				if (sleepTime > 0)
					try {
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						log.error(e);
					}
			}
		}
		// Stops the performance counter together with capture.
		setCapturing(false);
		if (getCounter() != null)
			getCounter().setRunning(false);
	}

}
