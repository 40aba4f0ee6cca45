/*
 * Supplies screen frames from an external helper process over a loopback socket instead of the
 * base class's Robot. init starts a SocketListener that accepts one connection, launches the
 * helper with the port number, starts a thread that logs the helper's output and starts a reader
 * thread that requests and receives encoded images. The reader keeps up to three images in
 * imageData; capture takes them off in order and decodes them with ImageIO. The socket, the
 * capture area and the queue are shared between these threads. Turning capturing off sends "stop"
 * to the helper and destroys the process.
 */
package com.ralrino.media.capture;

import com.ralrino.media.MediaProcessor;
import com.ralrino.media.VideoPacket;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import org.apache.commons.lang.time.StopWatch;
import org.apache.log4j.Logger;

/**
 * Screen capture through the external ScreenCapture.exe utility, which sends
 * the images over a local socket.
 */
public class DirectXScreenCapture extends ScreenCapture {

	/**
	 * Windows utility for fast screen capture
	 */
	public final String UTIL_EXE_NAME = "ScreenCapture.exe";

	private static final Logger log = Logger.getLogger(DirectXScreenCapture.class);
	/**
	 * Fixed port; it is passed to the helper as its only argument.
	 */
	private static final Integer PORT = 9874;
	private ServerSocket serverSocket;
	private Socket socket;
	private Process process;

	/**
	 * Filled by the reader thread and drained by capture on another thread, hence the concurrent
	 * queue.
	 */
	private Queue<byte[]> imageData = new ConcurrentLinkedQueue<>();
	private DataOutputStream procOutput;

	/**
	 * Sent with every frame request; it stays an empty rectangle until capture is first called
	 * with a non-null area.
	 */
	private Rectangle area = new Rectangle();

	@Override
	public void setCapturing(boolean isCapturing) {
		// The superclass is updated first so isCapturing() already shows the new value, which also
		// ends SocketListener's wait loop.
		super.setCapturing(isCapturing);
		if (!isCapturing() && process != null) {
			try {
				log.info("Stopping util...");
				// writeUTF sends a two-byte length followed by the string bytes.
				procOutput.writeUTF("stop");
				procOutput.flush();
				procOutput.close();
			} catch (Exception e) {
				log.error(e);
			}
			try {
				process.destroy();
			} catch (Throwable e) {
				log.error(e);
			}
		}
	}

	public DirectXScreenCapture(MediaProcessor mediaProcessor, Queue<VideoPacket> packets) {
		super(mediaProcessor, packets);
	}

	@Override
	public BufferedImage capture(Rectangle area) {
		BufferedImage image = null;
		byte[] bytes;
		if (area != null)
			this.area = area;
		// Waits in 10 ms steps for a frame, and gives up with null once the processor stops;
		// ScreenCapture.run skips null frames.
		while ((bytes = imageData.poll()) == null && getMediaProcessor().isStarted()) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				log.error(e);
			}
		}
		if (bytes == null)
			return null;

		StopWatch stopWatch = new StopWatch();
		ByteArrayInputStream input = new ByteArrayInputStream(bytes);
		stopWatch.start();
		try {
			// ImageIO.read returns null when no reader recognizes the bytes, and exceptions are
			// only logged, so a bad frame gives null.
			image = ImageIO.read(input);
		} catch (Throwable e) {
			log.error(e);
		}
		stopWatch.stop();
		if (image != null)
			log.info(MessageFormat.format("Created image in {0} ms from {1} bytes", stopWatch.getTime(), bytes.length));
		else
			log.info(MessageFormat.format("Can't create image in {0} ms from {1} bytes", stopWatch.getTime(),
					bytes.length));
		return image;
	}

	@Override
	protected boolean init() {
		// Start socket listener
		Thread listener = new SocketListener();
		// The listener starts before the helper is launched, so that the server socket is opening
		// while the helper starts up.
		listener.start();
		try {
			// Lookup order: working directory, then "dist", then the folder holding this code's
			// jar or class directory.
			File util = new File(UTIL_EXE_NAME);
			if (!util.exists())
				util = new File("dist", UTIL_EXE_NAME);
			if (!util.exists()) {
				File current = new File(ScreenCapture.class.getProtectionDomain().getCodeSource().getLocation()
						.getPath());
				if (current.exists())
					util = new File(current.getParent(), UTIL_EXE_NAME);
			}
			log.debug(MessageFormat.format("Execute util: {0}", util.getCanonicalPath()));

			// Any exception up to the end of this try block is handled below by stopping capture
			// and returning false.
			process = Runtime.getRuntime().exec(new String[] { util.getCanonicalPath(), PORT.toString() });
			procOutput = new DataOutputStream(process.getOutputStream());
			new Thread() {
				public void run() {
					// Drains and logs the helper's standard output, then logs its exit code once
					// the stream ends.
					BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String line;
					try {
						while ((line = input.readLine()) != null) {
							log.info(MessageFormat.format("[{0}] {1}", UTIL_EXE_NAME, line));
						}
					} catch (Exception e) {
						log.error(e);
					}
					try {
						log.info("Exited with error code " + process.waitFor());
					} catch (InterruptedException e) {
						log.error(e);
					}
				}
			}.start();

			new Thread() {
				public void run() {
					// Frames are limited to 10 MiB; a larger announced size is rejected below.
					ByteBuffer target = ByteBuffer.allocate(10 * 1024 * 1024);
					byte[] bytes = new byte[10 * 1024 * 1024];
					StopWatch stopWatch = new StopWatch();
					// Waits until SocketListener has accepted the helper's connection.
					while (getMediaProcessor().isStarted() && socket == null)
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							log.error(e);
						}
					while (getMediaProcessor().isStarted()) {
						long length = 0;
						try {
							DataInputStream input = new DataInputStream(socket.getInputStream());
							DataOutputStream output = new DataOutputStream(socket.getOutputStream());
							long currentLength = 0;
							stopWatch.reset();
							stopWatch.start();
							// Tell ScreenCapture.exe that we are ready to read.
							output.writeByte(0x01);
							output.flush();
							// First 8 bytes are the size in bytes of the
							// following image (little-endian)
							length = Long.reverseBytes(input.readLong());
							// Rejects a size that is negative or that would overflow the 10 MiB
							// buffer.
							if (length < 0 || length > target.capacity())
								throw new IOException(MessageFormat.format("Invalid image size: {0} bytes", length));
							// Send the rectangle to capture: x, y, width and height.
							output.writeInt(area.x);
							output.writeInt(area.y);
							output.writeInt(area.width);
							output.writeInt(area.height);
							output.flush();
							int readCount = 0;
							// Read the socket until we read as many bytes
							// as indicated by the utility.
							while (currentLength < length) {
								// Reads in chunks of at most the remaining length, so bytes of the
								// next frame are not consumed.
								int toRead = (int) Math.min(bytes.length, length - currentLength);
								readCount = input.read(bytes, 0, toRead);
								if (readCount < 0)
									throw new EOFException("Image stream ended before the announced size");
								target.put(bytes, 0, readCount);
								currentLength += readCount;
							}
						} catch (Throwable e) {
							log.error(e);
							// Any error ends this thread for good, after which capture only waits
							// until the processor stops.
							break;
						}
						stopWatch.stop();
						log.info(MessageFormat.format("Read image in {0} ms", stopWatch.getTime()));
						// When three images are already waiting, the new one is dropped but the
						// buffer is still cleared.
						if (imageData.size() < 3) {
							// Copies only the bytes written, since target is reused for the next
							// frame.
							imageData.add(Arrays.copyOf(target.array(), target.position()));
						}
						target.clear();
					}
				}
			}.start();
			return true;
		} catch (Exception e) {
			// Also stops and destroys the helper if it was started; the listener thread has
			// already been started.
			setCapturing(false);
			log.error(e);
		}
		return false;
	}

	/**
	 * Socket listener
	 */
	public class SocketListener extends Thread {
		@Override
		public void run() {
			try {
				// Binds only to loopback with a 10 s accept timeout; if the helper never connects,
				// the timeout is logged and socket stays null.
				serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
				serverSocket.setSoTimeout(10000);
				socket = serverSocket.accept();
				// Keeps the server socket open while capturing; only the server socket is closed
				// afterwards.
				while (isCapturing()) {
					try {
						Thread.sleep(100);
					} catch (Exception e) {
						log.error(e);
						break;
					}
				}
				serverSocket.close();
			} catch (Throwable e) {
				log.error(e);
			}
		}
	}

}
