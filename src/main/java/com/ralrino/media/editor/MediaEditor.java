/*
 * Edits a recorded mp3 or video file using deleted time ranges, an optional extra audio file and
 * time-stamped messages, and grabs single frames with subtitles drawn on. start re-encodes: a
 * reader feeds a VideoAdapter that writes to an IMediaWriter, messages are moved onto the cut
 * timeline, and the extra audio is looped in through the shared offset. startQuick instead cuts
 * the kept ranges, snapped to video frames, into numbered files, concatenates them and runs the
 * queued user actions on the result. The volatile stop flag is polled by the reading loops.
 */
package com.ralrino.media.editor;

import com.ralrino.FileHelper;
import com.ralrino.config.LocaleMessageSource;
import com.ralrino.dao.RecordType;
import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.tool.TimeRange;
import com.ralrino.media.editor.tool.UserActionPerformer;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.editor.tool.concatenatefiles.ConcatenateFilesAction;
import com.ralrino.media.editor.tool.concatenatefiles.ConcatenateFilesActionExecutor;
import com.ralrino.media.editor.tool.cutfile.CutFileAction;
import com.ralrino.media.editor.tool.cutfile.CutFileActionExecutor;
import com.ralrino.service.FileService;
import com.ralrino.tools.ImageUtils;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MediaEditor {
    /**
     * Frame rate of the written video stream, given to the writer as 25/1.
     */
    public static final int VIDEO_FPS = 25;
    /**
     * Stream index of video both in the writer and when scanning packets; audio then takes index
     * 1.
     */
    public static final int VIDEO_INDEX = 0;
    
    /**
     * 3,000,000 microseconds: getImage shows a message on frames up to this long after its time.
     */
    public static final long SUBTITLES_TIMEOUT = TimeUnit.SECONDS.toMicros(3);
    private File media;
    private File editedMedia;
    private File audio;
    private List<Part> deletedParts;
    private List<Message> messages;
    private List<Message> currentMessages;
    private Date startDate;
    /**
     * Microseconds added to audio sample timestamps; reset to 0 before each pass and advanced by
     * addAudioStream after every loop of the audio file.
     */
    private long offset = 0;
    private long length = 0;
    private boolean embed;
    /**
     * Volatile so a stop() from another thread is seen by the reading loops in editMedia and
     * addAudioStream.
     */
    private volatile boolean isStopped = false;
    /**
     * Checked by start only after the writer is closed.
     */
    private boolean isFailed = false;
    private IMediaReader reader;
    private Metadata metadata;
    private LocaleMessageSource messageSource;
    private boolean hasValidPicture;
    private boolean isSleep;
    private static final Logger LOGGER = Logger.getLogger(MediaEditor.class);
    /**
     * Start times in microseconds of key video packets, in file order; filled by
     * fillVideoFramesTimestamps, which must run before getNearestKeyframe.
     */
    private ArrayList<Long> keyFramesTs;
    /**
     * End times in microseconds of every video packet, in file order, read by getNearestFrame.
     */
    private ArrayList<Long> videoFrameEndTs;
    protected UserActionQueue userActionQueue;
    private FileService fileService;


    public void setFileService(FileService fileService) {
        this.fileService = fileService;
    }

    public RecordType getMediaType() {
        // Decided only by a case-insensitive ".mp3" suffix; any other name, or no media, counts as
        // video.
        if (getMedia() != null) {
            return StringUtils.endsWithIgnoreCase(getMedia().getName(), ".mp3") ? RecordType.Audio : RecordType.Video;
        }
        return RecordType.Video;
    }

    public boolean isAudioMedia() {
        return getMediaType() == RecordType.Audio;
    }

    public boolean isVideoMedia() {
        return getMediaType() == RecordType.Video;
    }

    /**
     * In a video file audio follows the video stream at index 1; an mp3 has only audio, at 0.
     */
    public int getAudioIndex() {
        return isVideoMedia() ? 1 : 0;
    }

    public ICodec.ID getMediaAudioCodec() {
        return isVideoMedia() ? ICodec.ID.CODEC_ID_AAC : ICodec.ID.CODEC_ID_MP3;
    }

    public File getMedia() {
        return media;
    }

    public void setMedia(File media) {
        // messageSource must be set before this runs, since the new Metadata is built with it; an
        // IOException is logged and the earlier metadata kept.
        this.media = media;
        try {
            setMetadata(new Metadata(this.media, getAudio(), messageSource, isVideoMedia()));
        } catch (IOException e) {
            LOGGER.error("Can't read metadata", e);
        }
    }

    public File getAudio() {
        return audio;
    }

    public void setAudio(File audio) {
        this.audio = audio;
        try {
            // Rebuilds metadata from the current media and this audio, passing false where
            // setMedia passes the video flag.
            setMetadata(new Metadata(getMedia(), this.audio, messageSource, false));
        } catch (IOException e) {
            LOGGER.error("Can't read metadata", e);
        }
    }

    public List<Part> getDeletedParts() {
        return deletedParts;
    }

    public void setDeletedParts(List<Part> deletedParts) {
        this.deletedParts = deletedParts;
    }

    public long getEnd() {
        // Used as the end of the whole-file part in startQuick and as the fallback when no frame
        // lies after a timestamp.
        return getMetadata().getDuration();
    }

    public List<Message> getMessages() {
        // Created lazily so callers never get null.
        if (messages == null) {
            messages = new ArrayList<Message>();
        }
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getCurrentMessages() {
        if (currentMessages == null) {
            currentMessages = new ArrayList<Message>();
        }
        return currentMessages;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void resetOffset() {
        setOffset(0);
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public boolean isEmbed() {
        return embed;
    }

    public void setEmbed(boolean embed) {
        this.embed = embed;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public void setStopped(boolean stopped) {
        this.isStopped = stopped;
    }

    public boolean isFailed() {
        return isFailed;
    }

    public void setFailed(boolean failed) {
        this.isFailed = failed;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public IMediaReader getReader() {
        return reader;
    }

    public void setReader(IMediaReader reader) {
        this.reader = reader;
    }

    public boolean hasNewAudioStream() {
        // True only when an audio file is set and exists on disk.
        return getAudio() != null && getAudio().exists();
    }

    public boolean hasEditTasks() {
        // deletedParts must be non-null here, since it is checked whenever embed is false.
        return isEmbed() || !getDeletedParts().isEmpty() || hasNewAudioStream();
    }

    public File getEditedMedia() throws IOException {
        return editedMedia;
    }

    public void setEditedMedia(File editedMedia) {
        this.editedMedia = editedMedia;
    }

    public boolean hasValidPicture() {
        return hasValidPicture;
    }

    public void setHasValidPicture(boolean hasValidPicture) {
        this.hasValidPicture = hasValidPicture;
    }

    public MediaEditor() {
    }

    public MediaEditor(UserActionQueue userActionQueue) {
        this.userActionQueue = userActionQueue;
    }

    public MediaEditor(File media, File audio, List<Part> deletedParts, UserActionQueue userActionQueue, List<Message> messages,
                       Date startDate, boolean embed, File dest, LocaleMessageSource messageSource)
            throws IOException {
        // Order matters: messageSource comes first because setMedia and setAudio build Metadata
        // with it, and setAudio runs last so the final metadata includes the audio file.
        this.messageSource = messageSource;
        setEditedMedia(dest);
        setMedia(media);
        setAudio(audio);
        setDeletedParts(deletedParts);
        setMessages(messages);
        setStartDate(startDate);
        setEmbed(embed);
        setUserActionQueue(userActionQueue);
        setFailed(false);
    }

    public File start() throws Exception {
        LOGGER.info("Started video editing");
        setHasValidPicture(false);
        if (!getMedia().exists()) {
            throw new Exception(messageSource.getMessage("editor.error.exist"));
        }
        // With no embedding, no deletions and no extra audio the source file is returned and
        // nothing is written.
        if (!hasEditTasks()) {
            return getMedia();
        }
        IMediaWriter writer = ToolFactory.makeWriter(getEditedMedia().getCanonicalPath());
        LOGGER.info(MessageFormat.format("Created media writer for file: {0}", getEditedMedia().getCanonicalPath()));
        if (isVideoMedia()) {
            // Keeps the source codec and size but always writes at 25 fps.
            writer.addVideoStream(VIDEO_INDEX, 0, getMetadata().getCodec(), IRational.make(VIDEO_FPS, 1), getMetadata().getWidth(),
                    getMetadata().getHeight());
            LOGGER.info(MessageFormat.format("Added video stream: {0} {1}x{2}", getMetadata().getCodec(), getMetadata().getWidth(),
                    getMetadata().getHeight()));
        }
        // An audio stream is added only when metadata reports channels; its codec follows the
        // media type.
        if (getMetadata().getChannels() != 0) {
            writer.addAudioStream(getAudioIndex(), 0, getMediaAudioCodec(), getMetadata().getChannels(), getMetadata()
                    .getSampleRate());
            LOGGER.info(MessageFormat.format("Added audio stream: {0} {1}x{2}", getMediaAudioCodec(),
                    getMetadata().getChannels(), getMetadata().getSampleRate()));
        } else {
            LOGGER.info("Can't detect audio stream");
        }
        // Decoding the source drives VideoAdapter, which writes into this writer.
        editMedia(writer);
        if (isVideoMedia()) {
            editMessages();
        }
        // The extra audio is written after the video pass; a failure is only logged so the video
        // is still finished.
        if (isVideoMedia() && hasNewAudioStream()) {
            try {
                addAudioStream(writer);
            } catch (Exception e) {
                LOGGER.error("Can't add audio stream", e);
            }
        }
        LOGGER.info("Finished editing, file duration: " + getLength());
        // If no picture was accepted, one all-black frame at time 0 is encoded so the video stream
        // is not empty.
        if (isVideoMedia() && !hasValidPicture()) {
            LOGGER.info("No valid pictures, encoding blank image");
            writer.encodeVideo(VIDEO_INDEX, new BufferedImage(getMetadata().getWidth(), getMetadata().getHeight(),
                    BufferedImage.TYPE_3BYTE_BGR), 0, TimeUnit.MICROSECONDS);
        }
        writer.close();
        if (isFailed()) {
            throw new Exception(messageSource.getMessage("editor.error.replace"));
        }
        // A stopped run deletes the partial output and clears the flag, but the path is still
        // returned.
        if (isStopped()) {
            FileHelper.tryDelete(getEditedMedia());
            setStopped(false);
        }

        return getEditedMedia();
    }

    public File startQuick() throws Exception {
        List<Part> parts = new ArrayList<Part>();
        IContainer container = IContainer.make();
        container.open(getMedia().getCanonicalPath(), IContainer.Type.READ, null);
        Part initPart = new Part();
        // Kept ranges start as the whole file and are split by each deleted part in turn.
        initPart.setBegin(0L);
        initPart.setEnd(getEnd());
        parts.add(initPart);
        for (Part part : deletedParts) {
            breakParts(parts, part);
        }
        if (isVideoMedia()) {
            fillVideoFramesTimestamps();
        }
        container.close();
        int index = 0;
        try {
            List<String> chunks = new ArrayList<String>();
            for (Part part : parts) {
                Long start = part.getBegin();
                Long end = part.getEnd();
                if (isVideoMedia()) {
                    // Start moves forward to the first keyframe at or after it and end to the end
                    // of the frame containing it; with keyframes at 0 and 4,000,000, a part from
                    // 2,500,000 starts at 4,000,000.
                    start = getNearestKeyframe(start);
                    end = getNearestFrame(end);
                }
                Long duration = end - start;
                // Snapping can leave no time between start and end; such parts are skipped and
                // index counts only written chunks.
                if (duration > 0) {
                    chunks.add(cutPart(start, duration, index));
                    index++;
                }
            }
            // With no chunks the edited media stays whatever was set before.
            if (chunks.size() > 0) {
                String resultFilePath = mergeAndDeleteTemporaryFiles(chunks);
                setEditedMedia(new File(resultFilePath));
            }

            // Action timestamps are shifted by the deleted ranges so they match the shortened file
            // they are performed on.
            userActionQueue.adjustActionTimestamps(getTimeRangeListOfDeletedParts());

            UserActionPerformer performer = new UserActionPerformer(getEditedMedia(), getMetadata(), userActionQueue, fileService);
            performer.execute();

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return getEditedMedia();
    }

    private List<TimeRange> getTimeRangeListOfDeletedParts() {
        ArrayList<TimeRange> result = new ArrayList<>();

        for (Part part : deletedParts) {
            result.add(TimeRange.createFrom(part));
        }

        return result;
    }

    /**
     * Returns the first keyframe at or after ts; if none exists and ts is not 0, returns getEnd().
     * With keyframes 0, 2,000,000 and 4,000,000, ts 4,500,000 gives the duration.
     */
    public Long getNearestKeyframe(Long ts) {
        long result = 0;
        for (Long keyFrame : keyFramesTs) {
            if (ts <= keyFrame) {
                result = keyFrame;
                break;
            }
        }
        if (result == 0 && ts != 0) {
            result = getEnd();
        }
        return result;
    }

    private Long getNearestFrame(Long ts) {
        // Same search over frame end times, so the returned time closes a whole frame.
        long result = 0;
        for (Long videoFrame : videoFrameEndTs) {
            if (ts <= videoFrame) {
                result = videoFrame;
                break;
            }
        }
        if (result == 0 && ts != 0) {
            result = getEnd();
        }
        return result;
    }

    private String getTemplatePath() throws IOException {
        // Turns "/data/rec.mp4" into "/data/rec_1" and "/data/rec_3.mp4" into "/data/rec_4", so
        // each edit gets the next number; only lowercase mp4 or mp3 match.
        Pattern p = Pattern.compile("^(.+?)(_([0-9]+))?\\.((mp4)|(mp3))");
        String sourcePath = getMedia().getCanonicalPath();
        Matcher m = p.matcher(sourcePath);
        if (m.matches()) {
            String path = m.group(1);
            int num = 1;
            if (m.group(3) != null) {
                num = Integer.parseInt(m.group(3)) + 1;
            }
            return path + "_" + num;
        }
        return "";
    }

    private String cutPart(long start, long duration, int index) throws Exception {
        // Chunk files are named template_index.ext, e.g. "/data/rec_1_0.mp4".
        String path = getTemplatePath() + "_" + index + "." + getFileExtension();
        CutFileActionExecutor executor = new CutFileActionExecutor(new CutFileAction(getMedia().getCanonicalPath(), start, start + duration),
                path, getMetadata());
        executor.execute();
        return path;
    }

    private String mergeAndDeleteTemporaryFiles(List<String> parts) throws Exception {
        // Chunks are joined in list order into template.ext, e.g. "/data/rec_1.mp4"; an exception
        // is printed and rethrown.
        String path = getTemplatePath() + "." + getFileExtension();

        try {
            ConcatenateFilesAction operation = new ConcatenateFilesAction(parts);
            ConcatenateFilesActionExecutor executor = new ConcatenateFilesActionExecutor(operation,
                    path, getMetadata());
            executor.execute();
            return path;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Each part that contains the deleted part is replaced by the piece before it and, if more
     * than 5 units remain, the piece after it. Parts [0,100] with deletion [30,50] give [0,30] and
     * [50,100]; deletion [30,97] leaves only [0,30].
     */
    private void breakParts(List<Part> parts, Part deletedPart) {
        List<Part> newParts = new ArrayList<Part>();
        List<Part> oldParts = new ArrayList<Part>();
        for (Part part : parts) {
            if (part.contains(deletedPart)) {
                oldParts.add(part);
                if (part.getBegin() < deletedPart.getBegin()) {
                    Part newPart = new Part();
                    newPart.setBegin(part.getBegin());
                    newPart.setEnd(deletedPart.getBegin());
                    newParts.add(newPart);
                }
                if (part.getEnd() - 5 > deletedPart.getEnd()) {
                    Part newPart = new Part();
                    newPart.setBegin(deletedPart.getEnd());
                    newPart.setEnd(part.getEnd());
                    newParts.add(newPart);
                }
            }
        }
        // Removal waits until iteration ends, avoiding a ConcurrentModificationException; the new
        // pieces go after the untouched parts.
        for (Part part : oldParts) {
            parts.remove(part);
        }
        parts.addAll(newParts);
    }

    protected void fillVideoFramesTimestamps() throws IOException {
        // Both lists are replaced on every call.
        keyFramesTs = new ArrayList<Long>();
        videoFrameEndTs = new ArrayList<Long>();
        IPacket pkt = null;
        IContainer input = IContainer.make();
        input.open(getMedia().getCanonicalPath(), IContainer.Type.READ, null);
        pkt = IPacket.make();
        while (input.readNextPacket(pkt) >= 0) {
            int streamIndex = pkt.getStreamIndex();
            int denominator = pkt.getTimeBase().getDenominator();
            if (streamIndex == VIDEO_INDEX) {
                // Converts time-base units to milliseconds and then to microseconds, using only
                // the denominator: with 1/90000, timestamp 180000 gives 2000 ms, so 2,000,000.
                Long tsStart = pkt.getTimeStamp() * 1000 / denominator;
                tsStart *= 1000;
                Long tsEnd = (pkt.getTimeStamp() + pkt.getDuration()) * 1000 / denominator;
                tsEnd *= 1000;
                videoFrameEndTs.add(tsEnd);
                if (pkt.isKeyPacket()) {
                    keyFramesTs.add(tsStart);
                }
            }
        }
        input.close();
    }

    public void editMessages() {
        // The list is copied but its Message objects are shared, so setTime below changes the
        // original messages too.
        List<Message> messages = new ArrayList<Message>(getMessages());
        List<Message> deleteMessages = new ArrayList<Message>();
        resetOffset();
        for (Message message : messages) {
            long start = message.getTime().getTime() - getStartDate().getTime();
            long time = TimeUnit.MILLISECONDS.toMicros(start);

            for (Part part : getDeletedParts()) {
                // Messages falling inside a deleted part are dropped after the loop.
                if (part.contains(time)) {
                    deleteMessages.add(message);
                }
            }

            for (Part part : getDeletedParts()) {
                // Each deleted part ending before the message pulls it earlier: a message 10 s
                // after the start date, after a deleted part of length 3,000,000, moves to 7 s.
                if (time > part.getEnd()) {
                    time -= part.getLength();
                }
            }

            // The offset was just reset, so this adds 0 unless something changes it in between.
            time += getOffset();

            message.setTime(new Date(TimeUnit.MICROSECONDS.toMillis(time) + getStartDate().getTime()));
        }
        for (Message message : deleteMessages) {
            messages.remove(message);
        }
        setMessages(messages);
        LOGGER.info("Edited messages");
    }

    public void editMedia(IMediaWriter writer) throws IOException {
        VideoAdapter videoAdapter = new VideoAdapter(this, userActionQueue);
        setReader(ToolFactory.makeReader(getMedia().getCanonicalPath()));
        getReader().addListener(videoAdapter);
        videoAdapter.addListener(writer);
        resetOffset();
        // readPacket returns null while reading succeeds; the loop ends at an error, end of file
        // or stop.
        while (getReader().readPacket() == null && !isStopped()) {
        }
        LOGGER.info("Edited media");
        getReader().close();
        // Once any pass has produced a valid picture, the flag stays true.
        setHasValidPicture(hasValidPicture() || videoAdapter.hasValidPicture());
    }

    public void stop() {
        setStopped(true);
    }

    public void seek(long seek) {
        if (getReader() != null) {
            IContainer container = getReader().getContainer();
            // Seeks on any stream to the key frame nearest the target, with no upper bound past
            // the target; the result is only logged.
            int seekResult = container.seekKeyFrame(-1, 0, seek, seek, 0);
            LOGGER.info(MessageFormat.format("Seek: {0}; result: {1}", seek, seekResult));
        }
    }

    protected boolean isSleep() {
        return isSleep;
    }

    public void setSleep(boolean sleep) {
        isSleep = sleep;
    }

    private void addAudioStream(IMediaWriter writer) throws IOException {
        AudioAdapter audioAdapter = new AudioAdapter(this);
        resetOffset();
        audioAdapter.addListener(writer);
        // Reopens the audio file from its start on each pass; after a pass the offset grows by the
        // last sample's timestamp, so repeats follow each other in time.
        while (!audioAdapter.isFinished() && !isStopped()) {
            IMediaReader audioReader = ToolFactory.makeReader(getAudio().getCanonicalPath());
            IError error = null;
            audioReader.addListener(audioAdapter);
            while (error == null && !isStopped()) {
                try {
                    // A throwable is logged and reading continues, since error stays null.
                    error = audioReader.readPacket();
                } catch (Throwable e) {
                    LOGGER.error(e);
                }
            }
            setOffset(getOffset() + audioAdapter.getLastAudioLength());
            audioReader.close();
        }
    }

    public UserActionQueue getUserActionQueue() {
        return userActionQueue;
    }

    public void setUserActionQueue(UserActionQueue userActionQueue) {
        this.userActionQueue = userActionQueue;
    }

    /**
     * Shared between getImage and its listener; the synchronized methods keep one frame grab at a
     * time.
     */
    private boolean isReading;
    private BufferedImage image;

    public synchronized BufferedImage getImage(long timestamp) throws IOException {
        return getImage(timestamp, true);
    }

    public synchronized BufferedImage getImage(long timestamp, final boolean applyActions) throws IOException {
        IMediaReader reader = ToolFactory.makeReader(getMedia().getCanonicalPath());
        reader.open();
        isReading = true;
        image = null;
        reader.addListener(new MediaToolAdapter() {
            @Override
            public void onVideoPicture(IVideoPictureEvent event) {
                LOGGER.debug(MessageFormat.format("Timestamp: {0}",
                        event.getTimeStamp()));
                IVideoPicture picture = event.getPicture();

                if (applyActions)
                    picture = applyActions(picture, event.getTimeStamp());

                isReading = false;
                image = ImageUtils.convert(picture);
                getCurrentMessages().clear();
                for (Message message : getMessages()) {
                    long start = message.getTime().getTime() - getStartDate().getTime();
                    long time = TimeUnit.MILLISECONDS.toMicros(start);

                    // Shows messages whose time lies in the 3 seconds up to the picture: a picture
                    // at 10,000,000 takes messages from 7,000,000 to 10,000,000.
                    if (time <= picture.getTimeStamp() && time >= picture.getTimeStamp() - SUBTITLES_TIMEOUT) {
                        getCurrentMessages().add(message);
                    }
                }
                image = ImageUtils.addSubs(image, getCurrentMessages());
            }

        });
        // Seeks only when the timestamp, truncated to whole seconds, exceeds 1; earlier frames are
        // read from the start.
        if (Metadata.TIME_UNIT.toSeconds(timestamp) > 1) {
            reader.getContainer().seekKeyFrame(-1, 0, timestamp, timestamp, 0);
        }
        // Stops at the first decoded picture after the seek point, which may come before the
        // requested time, or at an error.
        while (reader.readPacket() == null && (isReading || image == null))
            ;
        reader.close();
        return image;
    }

    private String getFileExtension() throws IOException {
        // Extension without the dot, e.g. "mp4", taken from the canonical path.
        return FilenameUtils.getExtension(getMedia().getCanonicalPath());
    }

    /**
     * You may override this method
     */
    protected IVideoPicture applyActions(IVideoPicture picture, Long timestamp) {
        // getImage calls this only when applyActions is true, passing the event timestamp; this
        // version returns the picture unchanged.
        return picture;
    }
}
