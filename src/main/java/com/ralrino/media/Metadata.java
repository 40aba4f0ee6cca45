/*
 * Reads a media file's frame size, video codec, audio sample rate, channel count, audio format and
 * duration through Xuggler containers into a plain holder object. Each constructor runs
 * setMetadata once per file, and the two-file form runs it first on the video file and then on the
 * audio file. The second pass overwrites the audio fields and the duration, so with two files
 * those values come from the audio file when it exists. The static getDuration retries opening a
 * file with pauses, for files that may not yet be readable.
 */
package com.ralrino.media;

import com.ralrino.config.LocaleMessageSource;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IStream;
import com.xuggle.xuggler.IStreamCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;

import org.apache.log4j.Logger;

/**
 * Media Metadata
 */
public class Metadata {

	/**
	 * Durations from IContainer.getDuration are given in microseconds, which matches this unit.
	 */
	public static final TimeUnit TIME_UNIT = TimeUnit.MICROSECONDS;
	/**
	 * getDuration's loop runs from 0 to this value inclusive, so it makes 11 attempts with a 500
	 * ms pause between them, about 5 seconds of waiting at most.
	 */
	public static final int DURATION_TRY_COUNT = 10;

	private static final Logger log = Logger.getLogger(Metadata.class);
	/**
	 * Audio sample rate (for audio track).
	 */
	private int sampleRate;
	/**
	 * Channels count (for audio track).
	 */
	private int channels;
	/**
	 * Stream duration.
	 */
	private long duration;
	/**
	 * Video frame height.
	 */
	private int height;
	/**
	 * Video frame width.
	 */
	private int width;
	/**
	 * Video codec.
	 */
	private ICodec.ID codec;
	/**
	 * Audio format.
	 */
	private AudioFormat audioFormat;
	private LocaleMessageSource messageSource;

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public ICodec.ID getCodec() {
		return codec;
	}

	public void setCodec(ICodec.ID codec) {
		this.codec = codec;
	}

	public AudioFormat getAudioFormat() {
		return audioFormat;
	}

	public void setAudioFormat(AudioFormat audioFormat) {
		this.audioFormat = audioFormat;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Single file Metadata constructor; an .mp3 file is read as audio only
	 * 
	 * @param path
	 * @throws IOException
	 */
	public Metadata(String path, LocaleMessageSource messageSource, boolean throwIfNoVideo) throws IOException {
		File file = new File(path);
		this.messageSource = messageSource;
		// The suffix check is case-sensitive, so "clip.MP3" is read as video and, with
		// throwIfNoVideo set, fails when it has no video stream.
		setMetadata(file, !path.endsWith(".mp3"), throwIfNoVideo);
	}

	/**
	 * Video and audio Metadata constructor
	 * 
	 * @param video
	 * @param audio
	 * @throws IOException
	 */
	public Metadata(File video, File audio, LocaleMessageSource messageSource, boolean throwIfNoVideo)
			throws IOException {
		this.messageSource = messageSource;
		// Order matters: the audio pass runs second, so its sample rate, channels, audio format
		// and duration replace any taken from the video file's own audio track.
		setMetadata(video, true, throwIfNoVideo);
		setMetadata(audio, false, throwIfNoVideo);
	}

	private void setMetadata(File file, boolean isVideo, boolean throwIfNoVideo) throws IOException {
		// A null or missing file is skipped without error, leaving the fields at their previous
		// values (zero or null on first use).
		if (file != null && file.exists()) {
			String path = file.getCanonicalPath();
			IContainer container = IContainer.make();
			IStreamCoder videoCoder = null;
			IStreamCoder audioCoder = null;
			if (container.open(path, IContainer.Type.READ, null) < 0)
				throw new IllegalArgumentException(messageSource.getMessage("editor.error.open"));
			int numStreams = container.getNumStreams();

			// If there are several streams of one type, the last one found wins for both the coder
			// and the audio format.
			for (int i = 0; i < numStreams; i++) {
				IStream stream = container.getStream(i);
				IStreamCoder coder = stream.getStreamCoder();

				if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_VIDEO)
					videoCoder = coder;
				else if (coder.getCodecType() == ICodec.Type.CODEC_TYPE_AUDIO) {
					audioCoder = coder;
					// The format is signed and little-endian, with the bit depth taken from the
					// coder's sample format.
					setAudioFormat(new AudioFormat(audioCoder.getSampleRate(), (int) IAudioSamples
							.findSampleBitDepth(audioCoder.getSampleFormat()), audioCoder.getChannels(), true, false));
				}
			}
			if (isVideo) {
				// Only the video pass can throw here, and the container is closed before it does.
				if (videoCoder == null && throwIfNoVideo) {
					container.close();
					throw new RuntimeException(messageSource.getMessage("editor.error.no.stream"));
				}
				if (videoCoder != null) {
					setHeight(videoCoder.getHeight());
					setWidth(videoCoder.getWidth());
					setCodec(videoCoder.getCodecID());
				}
			}
			if (audioCoder != null) {
				setSampleRate(audioCoder.getSampleRate());
				setChannels(audioCoder.getChannels());
			}
			// In the two-file constructor, this value is replaced by the audio file's duration
			// when that file exists.
			setDuration(container.getDuration());
			container.close();
		}
	}

	/**
	 * Return the media duration, or {@code defaultDuration} if it can't be read
	 * @param media
	 * @param defaultDuration
	 * @return
	 */
	public static long getDuration(File media, long defaultDuration, LocaleMessageSource messageSource) {
		// Returned unchanged if every attempt fails.
		long duration = defaultDuration;
		for (int i = 0; i <= DURATION_TRY_COUNT; i++) {
			try {
				if (!media.exists())
					throw new FileNotFoundException(media.getPath());
				// throwIfNoVideo is false, so audio-only files succeed here rather than throwing.
				duration = new Metadata(media.getCanonicalPath(), messageSource, false).getDuration();
				log.info("Got duration " + duration + " from file " + media.getName());
				break;
			} catch (Throwable e) {
				// Earlier attempts log briefly, and only the final failure logs the exception with
				// its stack trace.
				if (i < DURATION_TRY_COUNT)
					log.info("File " + media.getName() + " was not opened");
				else
					log.error("Can't get duration from file " + media.getName(), e);
				try {
					// No pause after the last attempt, so the method returns at once.
					if (i < DURATION_TRY_COUNT)
						Thread.sleep(500);
				} catch (InterruptedException e1) {
					log.error(e1);
				}
				continue;
			}
		}
		return duration;
	}

}
