/*
 * Records screen video and conversation audio into media files using Xuggler writers. writeVideo
 * and writeAudio each run a polling loop on the calling thread that drains per-name audio queues
 * owned by StreamProcessor and, for video, the videoPackets queue filled by the ScreenCapture
 * threads that captureVideo starts; the loop ends once the processor stops, no capture is active
 * and every queue is empty. Video width and height are computed lazily, cached, and reset at the
 * start of each writeVideo run, while getScreenArea remembers the last conversation area and tells
 * the ResolutionListener when its aspect ratio changes. Per-name audio writers are cached in
 * audioWriters and closed and cleared when a run ends, with isClosed false only while a run is in
 * progress. getVideoFromAudio separately turns an existing audio file into a video over a still
 * background image, and the static processingFiles set makes concurrent calls for the same output
 * file wait for each other.
 */
package com.ralrino.media;

import com.ralrino.Constant;
import com.ralrino.FileHelper;
import com.ralrino.conversation.CallDetectorResolver;
import com.ralrino.conversation.ConversationType;
import com.ralrino.media.capture.PerformanceCounter;
import com.ralrino.media.capture.ScreenCapture;
import com.ralrino.media.editor.ResolutionListener;
import com.ralrino.record.Recorder;
import com.ralrino.record.StreamProcessor;
import com.ralrino.record.window.WindowFinder;
import com.ralrino.service.SettingService;
import com.ralrino.service.account.LicenseService;
import com.ralrino.tools.Statistics;
import com.xuggle.mediatool.IMediaCoder;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IStreamCoder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MediaProcessor {

    /**
     * Frame rate given to the video stream, as the rational 25/1.
     */
    public static final int VIDEO_FPS                  = 25;
    /**
     * A polled frame is encoded only while fewer than this many frames are still queued; otherwise
     * it is dropped and counted as missed, so the encoder keeps up with live capture instead of
     * falling behind.
     */
    public static final int MAX_VIDEO_PACKET_COUNT     = 5;
    /**
     * 25 * 4 = 100; the same backlog rule as for video, applied to each audio queue separately.
     */
    public static final int MAX_AUDIO_PACKET_COUNT     = VIDEO_FPS * 4;
    /**
     * Upper bound on capture threads; below it, the count follows the number of available
     * processors.
     */
    public static final int MAX_SCREEN_CAPTURES        = 4;

    @Autowired
    protected SettingService       settingService;
    @Autowired
    protected StreamProcessor      streamProcessor;
    @Autowired
    protected Recorder             recorder;
    @Autowired
    protected CallDetectorResolver callDetectorResolver;
    @Autowired
    protected WindowFinder         windowFinder;
    @Autowired
    protected LicenseService       licenseService;

    /**
     * Static so that every instance sees it; holds the output files that getVideoFromAudio is
     * currently building.
     */
    private static Set<File>                                    processingFiles          = ConcurrentHashMap.newKeySet();
    /**
     * System.nanoTime at the start of a write run; audio packet times are made relative to it.
     */
    private              long                                   startTime;
    /**
     * Producers are the ScreenCapture threads and the consumer is the writeVideo loop, so a
     * concurrent queue is used.
     */
    private              Queue<VideoPacket>                     videoPackets             = new ConcurrentLinkedQueue<>();
    /**
     * Keyed by audio stream name; created on first use by getAudioWriters.
     */
    private              Map<String, IMediaWriter>              audioWriters;
    private              List<ScreenCapture>                    screenCaptures           = new ArrayList<>();
    protected            boolean                                isCapturingAudio         = false;
    protected            boolean                                isCapturingVideo         = false;
    private              ResolutionListener                     resolutionListener;
    private              Rectangle                              previousConversationArea;
    /**
     * Null means recompute on the next getVideoWidth call.
     */
    private              Integer                                width;
    private              Integer                                height;
    /**
     * Set false at the start of writeVideo or writeAudio and true again once the writers are
     * closed.
     */
    private              boolean                                isClosed                 = true;
    /**
     * Read once from the classpath resource and shared by all instances.
     */
    private              static BufferedImage                   backgroundImage;
    private              static Rectangle                       backgroundImageArea;

    private static final Logger LOGGER = Logger.getLogger(MediaProcessor.class);

    public Map<String, IMediaWriter> getAudioWriters() {
        if (audioWriters == null) {
            audioWriters = new ConcurrentHashMap<>();
        }
        return audioWriters;
    }

    public Map<String, Queue<AudioPacket>> getAudioPackets() {
        return streamProcessor.getAudioPackets();
    }

    public Queue<AudioPacket> getAudioPackets(String id) {
        return streamProcessor.getAudioPackets(id);
    }

    /**
     * On the first request for an id, creates an MP3 writer with one audio stream at index 0 using
     * the stream processor's channel count and sample rate, then encodes the WAV header converted
     * to samples at time 0 before caching it. Later calls return the cached writer, so filePath
     * only matters on the first call for each id.
     */
    public IMediaWriter getAudioWriter(String id, String filePath) {
        if (!getAudioWriters().containsKey(id)) {
            IMediaWriter audioWriter = ToolFactory.makeWriter(filePath);
            AudioFormat format = streamProcessor.getAudioFormat();
            audioWriter.addAudioStream(0, 0, ICodec.ID.CODEC_ID_MP3, format.getChannels(), (int) format.getSampleRate());
            audioWriter.encodeAudio(0, StreamProcessor.toShort(StreamProcessor.WAV_HEADER, StreamProcessor.WAV_HEADER.length, format), 0, TimeUnit.NANOSECONDS);
            getAudioWriters().put(id, audioWriter);
        }
        return getAudioWriters().get(id);
    }

    public List<String> getAudioNames() {
        return streamProcessor.getAudioNames();
    }

    /**
     * Chooses the extension by stream name: the input name gets the author extension, the output
     * name the participants extension, and any other name the generic audio extension, so each
     * stream lands in its own file next to the original.
     */
    public String getAudioFilePath(String id, String original) {
        if (StringUtils.equals(id, streamProcessor.getInputName())) {
            return FileHelper.changeExtension(original, Constant.AUTHOR_AUDIO_FILE_EXTENSION);
        } else if (StringUtils.equals(id, streamProcessor.getOutputName())) {
            return FileHelper.changeExtension(original, Constant.PARTICIPANTS_AUDIO_FILE_EXTENSION);
        }
        return FileHelper.changeExtension(original, Constant.AUDIO_FILE_EXTENSION);
    }

    /**
     * When the window-ratio setting is on, width keeps the captured area's aspect ratio at the
     * video height, e.g. an area of 1280x720 with height 720 gives 1280; for GoToMeeting without
     * an area the background image size is used. Otherwise the screen ratio times 10 is truncated:
     * 1920x1200 gives 16, so width = 720 * 16 / 10 = 1152, while 1920x1080 gives 17 and width =
     * 720 * 16 / 9 = 1280.
     */
    public int getVideoWidth() {
        if (width == null) {
            if (settingService.getWindowRatio(getConversationType())) {
                Rectangle screen = getScreenArea();
                if (screen == null && getConversationType() == ConversationType.GOTOMEETING) {
                    screen = getBackgroundImageArea();
                }
                if (screen != null) {
                    width = (int) (screen.getWidth() / screen.getHeight() * getVideoHeight());
                }
            }
            if (width == null) {
                Rectangle screen = getFullScreen();
                int scale = (int) (screen.getWidth() / screen.getHeight() * 10);
                width = getVideoHeight() * 16 / (scale == 16 ? 10 : 9);
            }
            LOGGER.info(MessageFormat.format("Calculated video width as {0}", width));
        }
        return width;
    }

    public void setVideoWidth(Integer width) {
        this.width = width;
    }

    /**
     * Starts from the height setting for the license tier and, when the window-ratio setting is
     * on, caps it at the captured area's height, e.g. a 1080 setting with a 600-pixel-tall window
     * gives 600.
     */
    public int getVideoHeight() {
        if (height == null) {
            height = settingService.getVideoHeightSecured(licenseService.isPro());
            if (settingService.getWindowRatio(getConversationType())) {
                Rectangle screen = getScreenArea();
                if (screen == null && getConversationType() == ConversationType.GOTOMEETING) {
                    screen = getBackgroundImageArea();
                }
                if (screen != null && screen.height < height) {
                    height = screen.height;
                }
            }
        }
        return height;
    }

    public void setVideoHeight(Integer height) {
        // Clearing the height also forgets the last area, so the next getScreenArea call cannot
        // report a ratio change against an area from an earlier run.
        if (height == null) {
            setPreviousConversationArea(null);
        }
        this.height = height;
    }

    public boolean isCapturing() {
        return isCapturingAudio || isCapturingVideo();
    }

    /**
     * While the list exists, the result is true if any capture thread reports capturing; the flag
     * is returned only when the list is null.
     */
    protected boolean isCapturingVideo() {
        if (screenCaptures != null) {
            boolean isCapturing = false;
            for (ScreenCapture capture : screenCaptures) {
                isCapturing = isCapturing || capture.isCapturing();
            }
            return isCapturing;
        }
        return isCapturingVideo;
    }

    protected void setCapturingVideo(boolean isCapturing) {
        isCapturingVideo = isCapturing;
    }

    public boolean isStarted() {
        return streamProcessor != null && streamProcessor.isStarted();
    }

    /**
     * The write loops keep running while this is true, so packets queued before capture stopped
     * are still written.
     */
    public boolean hasPackets() {
        return getAudioPackets().values().stream().mapToInt(Collection::size).sum() > 0 || videoPackets.size() > 0;
    }

    public void writeVideo(String filePath, ICodec.ID videoCodec) throws Exception {
        if (!streamProcessor.isStarted()) {
            LOGGER.info("Stream processor is not started");
            return;
        }
        // Cached dimensions are cleared so they are recomputed for the current window before the
        // video stream is created.
        setVideoWidth(null);
        setVideoHeight(null);
        setIsClosed(false);
        int videoIndex = 0;
        int audioIndex = 1;
        IMediaWriter writer = ToolFactory.makeWriter(filePath);

        StopWatch stopWatch = new StopWatch();

        AudioFormat audioFormat = streamProcessor.getAudioFormat();
        LOGGER.info(MessageFormat.format("Creating video stream with resolution : {0} x {1}", getVideoWidth(), getVideoHeight()));
        writer.addVideoStream(videoIndex, 0, videoCodec, IRational.make(VIDEO_FPS, 1), getVideoWidth(), getVideoHeight());
        writer.addAudioStream(audioIndex, 0, ICodec.ID.CODEC_ID_AAC, audioFormat.getChannels(), (int) audioFormat.getSampleRate());
        // Start time is set before captures start, so every later packet time is measured from
        // this point.
        setStartTime(System.nanoTime());

        // Writers are created up front so that every stream's file exists even before its first
        // packet arrives.
        for (String name : getAudioNames()) {
            IMediaWriter audioWriter = getAudioWriter(name, getAudioFilePath(name, filePath));
            LOGGER.debug("Got audio writer: " + audioWriter);
        }

        // Capture threads start only after the video stream exists, since they fill the queue this
        // loop drains.
        captureVideo();
        long lastTime = 0;
        int count = 0;
        long videoMissedCount = 0;
        long audioMissedCount = 0;
        writer.encodeAudio(audioIndex, StreamProcessor.toShort(StreamProcessor.WAV_HEADER, StreamProcessor.WAV_HEADER.length, audioFormat), 0, TimeUnit.NANOSECONDS);
        // Runs until the processor has stopped, no capture thread is active and all queues are
        // empty.
        while (streamProcessor.isStarted() || isCapturing() || hasPackets()) {
            VideoPacket videoPacket = videoPackets.poll();
            // The frame is polled either way: if paused it is discarded without counting, and if
            // the backlog is 5 or more it is discarded and counted as missed.
            if (videoPacket != null && videoPackets.size() < MAX_VIDEO_PACKET_COUNT && !isPaused()) {
                try {
                    // Milliseconds since the last statistics log; once this passes one second, the
                    // frames encoded in between are recorded as the fps sample, e.g. 26 frames
                    // over 1040 ms.
                    long time = TimeUnit.NANOSECONDS.toMillis(videoPacket.getTime() - lastTime);
                    stopWatch.reset();
                    stopWatch.start();
                    writer.encodeVideo(videoIndex, videoPacket.getImage(), videoPacket.getTime(), TimeUnit.NANOSECONDS);
                    Statistics.getSave().add(stopWatch.getTime());
                    count++;
                    if (time > TimeUnit.SECONDS.toMillis(1)) {
                        Statistics.getFps().add((long) count);
                        LOGGER
                                .info(MessageFormat.format("{0} frames in {1,number,#} ms; make {2}; convert {3}; fps {4}; save {5}", count, time, Statistics.getAverageMake(), Statistics.getAverageConvert(), Statistics.getAverageFps(), Statistics.getAverageSave()));
                        lastTime = videoPacket.getTime();
                        count = 0;
                    }
                } catch (Exception e) {
                    LOGGER.error("Can't add video packet", e);
                }
            } else if (!isPaused()) {
                videoMissedCount++;
            }
            for (String name : getAudioNames()) {
                AudioPacket audioPacket;
                // Drains each queue completely on every pass, applying the backlog rule to each
                // packet.
                while ((audioPacket = getAudioPackets(name).poll()) != null) {
                    try {
                        if (getAudioPackets(name).size() < MAX_AUDIO_PACKET_COUNT && !isPaused()) {
                            // Nanoseconds since start minus the accumulated pause, so paused time
                            // leaves no gap; packets at or before zero are only logged.
                            long timestamp = audioPacket.getTime() - getStartTime() - getPauseTime();
                            IMediaWriter audioWriter = getAudioWriter(name, getAudioFilePath(name, filePath));
                            if (timestamp > 0) {
                                audioWriter.encodeAudio(0, audioPacket.getData(), timestamp, TimeUnit.NANOSECONDS);
                                // Only the mix stream also goes into the video file's audio track;
                                // every stream still gets its own file.
                                if (StringUtils.equals(name, streamProcessor.getMixName())) {
                                    long timeAdjust = streamProcessor.hasMic() ? 0 : timestamp * 2;
                                    writer.encodeAudio(audioIndex, audioPacket.getData(), timestamp - timeAdjust, TimeUnit.NANOSECONDS);
                                }
                            } else {
                                LOGGER.info(timestamp + " " + name);
                            }
                        } else if (!isPaused()) {
                            audioMissedCount++;
                        }
                    } catch (Throwable e) {
                        LOGGER.error("Can't add audio packet", e);
                    }
                }
            }
            try {
                // A short sleep between passes keeps the loop from spinning while the queues are
                // empty.
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
        }
        LOGGER.info(MessageFormat.format("{0} video packets and {1} audio packets were not added", videoMissedCount, audioMissedCount));
        // Reset so the first area lookup of the next run does not fire a ratio change.
        setPreviousConversationArea(null);
        try {
            writer.close();
            getAudioWriters().values().forEach(IMediaCoder::close);
        } catch (Exception e) {
            LOGGER.error("Can't close media writers", e);
        }
        // Writers and queues are cleared even if closing failed, so the next run starts with fresh
        // writers.
        getAudioWriters().clear();
        getAudioPackets().clear();
        setIsClosed(true);
    }

    /**
     * The same audio draining as writeVideo but without video or a combined track; here a
     * timestamp of exactly zero is still written.
     */
    public void writeAudio(String filePath) throws Exception {
        if (!streamProcessor.isStarted()) {
            LOGGER.info("Stream processor is not started");
            return;
        }
        setIsClosed(false);
        setStartTime(System.nanoTime());
        for (String name : getAudioNames()) {
            IMediaWriter writer = getAudioWriter(name, getAudioFilePath(name, filePath));
            LOGGER.debug("Got audio writer: " + writer);
        }
        long audioMissedCount = 0;
        while (streamProcessor.isStarted() || hasPackets()) {
            for (String name : getAudioNames()) {
                AudioPacket audioPacket;
                while ((audioPacket = getAudioPackets(name).poll()) != null) {
                    try {
                        if (getAudioPackets(name).size() < MAX_AUDIO_PACKET_COUNT && !isPaused()) {
                            long timestamp = audioPacket.getTime() - getStartTime() - getPauseTime();
                            if (timestamp >= 0) {
                                IMediaWriter writer = getAudioWriter(name, getAudioFilePath(name, filePath));
                                writer.encodeAudio(0, audioPacket.getData(), timestamp, TimeUnit.NANOSECONDS);
                            }
                        } else if (!isPaused()) {
                            audioMissedCount++;
                        }
                    } catch (Throwable e) {
                        LOGGER.error("Can't add audio packet", e);
                    }
                }
            }
            try {
                Thread.sleep(5L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
        }
        LOGGER.info(MessageFormat.format("{0} audio packets were not added", audioMissedCount));
        try {
            getAudioWriters().values().forEach(IMediaCoder::close);
        } catch (Throwable e) {
            LOGGER.error("Can't close media writers", e);
        }
        getAudioWriters().clear();
        getAudioPackets().clear();
        setIsClosed(true);
    }

    /**
     * Returns null when there is no conversation area or both of its coordinates are negative.
     * While recording is started, compares the aspect ratio with the last area seen and calls
     * ratioChanged on a difference, e.g. 800x600 (1.33) followed by 1280x720 (1.78), then
     * remembers the current area; when not started it forgets it.
     */
    public Rectangle getScreenArea() {
        Rectangle screenArea;
        Rectangle conversationArea = windowFinder.getConversationArea(recorder.getType());
        if (conversationArea == null || conversationArea.getX() < 0 && conversationArea.getY() < 0) {
            screenArea = null;
        } else {
            if (isStarted()) {
                if (getPreviousConversationArea() != null) {
                    double prevRatio = getPreviousConversationArea().getWidth() / getPreviousConversationArea().getHeight();
                    double ratio = conversationArea.getWidth() / conversationArea.getHeight();
                    if (prevRatio != ratio && getResolutionListener() != null) {
                        getResolutionListener().ratioChanged();
                    }
                }
                setPreviousConversationArea(conversationArea);
            } else {
                setPreviousConversationArea(null);
            }
            screenArea = conversationArea;
        }
        return screenArea;
    }

    /**
     * Returns the source itself when it already has the target type, otherwise a copy drawn into a
     * new image of that type.
     */
    public static BufferedImage convertToType(BufferedImage sourceImage, int targetType) {
        BufferedImage image;
        if (sourceImage.getType() == targetType) {
            image = sourceImage;
        } else {
            image = new BufferedImage(sourceImage.getWidth(), sourceImage.getHeight(), targetType);
            image.getGraphics().drawImage(sourceImage, 0, 0, null);
        }
        return image;
    }

    public static Rectangle getFullScreen() {
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        return new Rectangle(0, 0, size.width, size.height);
    }

    /**
     * Fits a rectangle into the video size while keeping its ratio, keeping x and y. With video
     * 1280x720, 640x480 is smaller on both axes; the width gap 640 exceeds the height gap 240, so
     * it grows to 960x720. A 1920x1080 rectangle is too wide and shrinks to 1280x720. The two
     * later checks run after any enlargement, so the result never exceeds the video size.
     */
    protected Rectangle getScaledRectangle(Rectangle rectangle) {
        double width = rectangle.getWidth();
        double height = rectangle.getHeight();
        if (getVideoWidth() > width && getVideoHeight() > height) {
            if (getVideoWidth() - width > getVideoHeight() - height) {
                width /= height / getVideoHeight();
                height = getVideoHeight();
            } else {
                height /= width / getVideoWidth();
                width = getVideoWidth();
            }
        }
        if (width > getVideoWidth()) {
            height /= width / getVideoWidth();
            width = getVideoWidth();
        }
        if (height > getVideoHeight()) {
            width /= height / getVideoHeight();
            height = getVideoHeight();
        }
        return new Rectangle(rectangle.x, rectangle.y, (int) width, (int) height);
    }

    /**
     * Draws the fitted image centered on a cleared canvas of the full video size, e.g. a 960x720
     * image in 1280x720 is placed at x = 160, leaving bars at both sides.
     */
    public BufferedImage getScaledImage(BufferedImage image) {
        Rectangle scaledRectangle = getScaledRectangle(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        BufferedImage scaledImage = new BufferedImage(getVideoWidth(), getVideoHeight(), BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D graphics = scaledImage.createGraphics();
        graphics.clearRect(0, 0, getVideoWidth(), getVideoHeight());
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        graphics
                .drawImage(image, getVideoWidth() / 2 - scaledRectangle.width / 2, getVideoHeight() / 2 - scaledRectangle.height / 2, scaledRectangle.width, scaledRectangle.height, null);
        graphics.dispose();
        return scaledImage;
    }

    /**
     * Thread count is the processor count clamped to 1..4, and each thread's interval grows with
     * that count, e.g. four threads each get 152 ms. All threads share one counter and push frames
     * into videoPackets; the counter starts after the threads.
     */
    private void captureVideo() {
        PerformanceCounter counter = new PerformanceCounter(settingService);

        int count = Runtime.getRuntime().availableProcessors();

        screenCaptures.clear();
        if (count <= 0) {
            count = 1;
        }
        if (count > MAX_SCREEN_CAPTURES) {
            count = MAX_SCREEN_CAPTURES;
        }
        for (int i = 0; i < count; i++) {
            ScreenCapture capture = new ScreenCapture(this, videoPackets);
            capture.setName(MessageFormat.format(Constant.VIDEO_CAPTURE_THREAD, i + 1));
            capture.setCounter(counter);
            capture.setInterval(38L * count);
            capture.start();
            screenCaptures.add(capture);
        }
        counter.start();
        LOGGER.info(MessageFormat.format("{0} screen captures are started", screenCaptures.size()));
    }

    public static BufferedImage getBackgroundImage() throws IOException {
        if (backgroundImage == null) {
            backgroundImage = ImageIO.read(MediaProcessor.class.getResourceAsStream("audio-background.jpg"));
        }
        return backgroundImage;
    }

    /**
     * An area at the origin with the image's size; it stays null if reading fails, so the next
     * call tries again.
     */
    public static Rectangle getBackgroundImageArea() {
        if (backgroundImageArea == null) {
            try {
                backgroundImageArea = new Rectangle(getBackgroundImage().getWidth(), getBackgroundImage().getHeight());
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return backgroundImageArea;
    }

    /**
     * Builds a video that shows the background image for the whole length of an audio file and
     * returns it, returning an existing output when it is larger than the audio file, or null when
     * building fails.
     */
    public static File getVideoFromAudio(File audioFile) throws IOException {
        int videoStreamIndex = 0;
        int videoStreamId = 0;
        int audioStreamIndex = 1;
        int audioStreamId = 0;
        File videoFile = FileHelper.getAudioFile(audioFile.getCanonicalPath());
        // Polls every 100 ms until this call is the one that adds the file, so only one thread
        // builds a given output at a time.
        while (!processingFiles.add(videoFile)) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                LOGGER.error(e);
            }
        }
        if (videoFile.exists() && videoFile.length() > audioFile.length()) {
            processingFiles.remove(videoFile);
            return videoFile;
        }
        try {
            BufferedImage background = convertToType(getBackgroundImage(), BufferedImage.TYPE_3BYTE_BGR);
            IMediaWriter writer = ToolFactory.makeWriter(videoFile.getCanonicalPath());
            IMediaReader audioReader = ToolFactory.makeReader(audioFile.getCanonicalPath());
            // When the container reports no streams yet, one packet is read so that stream 0 and
            // its coder become available.
            if (audioReader.getContainer().getNumStreams() == 0) {
                audioReader.readPacket();
            }
            IStreamCoder coder = audioReader.getContainer().getStream(0).getStreamCoder();
            // For each chunk of audio samples, encodes one background frame at the chunk's start
            // time, advances to the next chunk's pts, and forwards the samples relabeled to stream
            // 1, so the picture spans the audio timeline.
            MediaToolAdapter adapter = new MediaToolAdapter() {
                private long duration = 0;

                @Override
                public void onAudioSamples(IAudioSamplesEvent event) {
                    IAudioSamples samples = event.getAudioSamples();
                    writer.encodeVideo(videoStreamIndex, background, duration, TimeUnit.MICROSECONDS);
                    duration = samples.getNextPts();
                    super.onAudioSamples(new AudioSamplesEvent(this, samples, audioStreamIndex));
                }

                @Override
                public void onClose(ICloseEvent event) {
                    // A last frame at the final time makes the video last as long as the audio.
                    writer.encodeVideo(videoStreamIndex, background, duration, TimeUnit.MICROSECONDS);
                }
            };
            writer.addVideoStream(videoStreamIndex, videoStreamId, background.getWidth(), background.getHeight());
            writer.addAudioStream(audioStreamIndex, audioStreamId, coder.getChannels(), coder.getSampleRate());
            audioReader.addListener(adapter);
            adapter.addListener(writer);
            // readPacket returns null while reading succeeds; the loop ends at end of file or on
            // an error.
            while (audioReader.readPacket() == null) {
            }
            writer.close();
        } catch (Throwable e) {
            LOGGER.error("Problem with video creation from file " + audioFile.getCanonicalPath(), e);
            videoFile = null;
        } finally {
            // Releases the claim on every path after the early-return check, which releases it
            // itself.
            processingFiles.remove(FileHelper.getAudioFile(audioFile.getCanonicalPath()));
        }
        return videoFile;
    }

    public ResolutionListener getResolutionListener() {
        return resolutionListener;
    }

    public void setResolutionListener(ResolutionListener resolutionListener) {
        this.resolutionListener = resolutionListener;
    }

    public Rectangle getPreviousConversationArea() {
        return previousConversationArea;
    }

    public void setPreviousConversationArea(Rectangle previousConversationArea) {
        this.previousConversationArea = previousConversationArea;
    }

    public ConversationType getConversationType() {
        return recorder.getType();
    }

    public boolean hasConversation() {
        return callDetectorResolver.hasConversation(getConversationType());
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isClosed() {
        return isClosed;
    }

    public void setIsClosed(boolean isClosed) {
        this.isClosed = isClosed;
    }

    public boolean isPaused() {
        return recorder.isPaused();
    }

    /**
     * Converts the recorder's pause time to nanoseconds so it can be subtracted from packet times.
     */
    public long getPauseTime() {
        return Recorder.TIME_UNIT.toNanos(recorder.getPauseTime());
    }
}
