/*
 * Plays a video file in real time, passing pictures and audio samples to PlayListeners and writing
 * audio to a sound line. start() checks the file, parses metadata and calls play(), which reads
 * packets through a VideoAdapter until end of file, a stop, or no valid parts remain. A background
 * thread can start an AudioPlayer for a replacement audio stream, and stop() and setSleep()
 * forward to it. Deleted parts set where playback starts and ends, and queued user actions draw
 * overlays on pictures.
 */
package com.ralrino.media.player;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.entities.Message;
import com.ralrino.media.Metadata;
import com.ralrino.media.editor.AudioAdapter;
import com.ralrino.media.editor.MediaEditor;
import com.ralrino.media.editor.Part;
import com.ralrino.media.editor.PreviewPlayerUtils;
import com.ralrino.media.editor.VideoAdapter;
import com.ralrino.media.editor.tool.InsertPartAction;
import com.ralrino.media.editor.tool.UserAction;
import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.editor.tool.addstandalonetext.AddStandAloneTextAction;
import com.ralrino.media.editor.tool.addtextoverlay.AddTextOverlayAction;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioAction;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IVideoPicture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

public class VideoPlayer extends MediaEditor {

    private LocaleMessageSource messageSource;
    /**
     * Line that receives the raw audio bytes written by play(IAudioSamples, long); it stays null
     * when the player is silent or the media has no audio format.
     */
    private SourceDataLine audioLine;
    private SourceDataLine modifiedAudioLine;
    /**
     * Volatile because the background thread in play() assigns it while stop() and setSleep() may
     * read it from other threads.
     */
    private volatile AudioPlayer audioPlayer;
    private List<PlayListener> listeners = new ArrayList<PlayListener>();
    private boolean isSilent;
    /**
     * Media duration, cut back to the start of any deleted part that reaches the end; set in
     * play().
     */
    private long end;

    /**
     * Gets audio line.
     *
     * @return the audio line
     */
    public SourceDataLine getAudioLine() {
        return audioLine;
    }

    /**
     * Gets modified audio line.
     *
     * @return the modified audio line
     */
    public SourceDataLine getModifiedAudioLine() {
        return modifiedAudioLine;
    }

    /**
     * Sets modified audio line.
     *
     * @param modifiedAudioLine the modified audio line
     */
    public void setModifiedAudioLine(SourceDataLine modifiedAudioLine) {
        this.modifiedAudioLine = modifiedAudioLine;
    }

    /**
     * Sets audio line.
     *
     * @param audioLine the audio line
     */
    public void setAudioLine(SourceDataLine audioLine) {
        this.audioLine = audioLine;
    }

    /** Getter for property 'silent'.
     *
     * @return silent.
     */
    public boolean isSilent() {
        return isSilent;
    }

    /** Setter for property 'silent'.
     *
     * @param silent Value to set for property 'silent'.
     */
    public void setSilent(boolean silent) {
        isSilent = silent;
    }

    /** Setter for property 'end'.
     *
     * @param end Value to set for property 'end'.
     */
    private void setEnd(long end) {
        this.end = end;
    }

    /** Getter for property 'end'.
     *
     * @return end.
     */
    @Override
    public long getEnd() {
        return end;
    }

    /**
     * Gets Start.
     *
     * @return the Start
     */
    public long getStart() {
        // Only a deleted part that begins at 0 moves the start, to that part's end; if several do,
        // the last one in the list wins, and with no deleted parts the start is 0.
        long start = 0;
        if (getDeletedParts() != null) {
            for (Part part : getDeletedParts()) {
                if (part.getBegin() ==0) {
                    start = part.getEnd();
                }
            }
        }
        return start;
    }

    /**
     * Reset offset.
     */
    @Override
    public void resetOffset() {
        setOffset(0);
    }

    /**
     * Instantiates a new Video player.
     *
     * @param video           the video
     * @param audio           the audio
     * @param deletedParts    the deleted parts
     * @param userActionQueue the user action queue
     * @param messages        the messages
     * @param startDate       the start date
     * @param embed           the embed flag
     * @param messageSource   the message source
     * @throws IOException    the iO exception
     */
    public VideoPlayer(File video, File audio, List<Part> deletedParts, UserActionQueue userActionQueue, List<Message> messages, Date startDate, boolean embed, LocaleMessageSource messageSource) throws IOException {
        super(video, audio, deletedParts, userActionQueue, messages, startDate, embed, null, messageSource);
        this.messageSource = messageSource;
    }

    @Override
    public File start() throws Exception {
        // Fails early, with a localized message, when the media file is missing.
        if (!getMedia().exists()) {
            throw new Exception(messageSource.getMessage("editor.error.exist"));
        }

        // Clears any earlier stop before play() checks the flag.
        this.setStopped(false);

        // Parse the metadata
        setMetadata(new Metadata(getMedia(), getAudio(), messageSource, isVideoMedia()));
        // Blocks until playback finishes, so the file is returned only afterwards.
        play();

        return getMedia();
    }

    public void play() throws IOException {

        VideoAdapter videoAdapter = new VideoAdapter(this,getUserActionQueue(), isStartPositionInsideReplaceAudioAction());

        long start = System.currentTimeMillis();
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, getMetadata().getAudioFormat());
        final AudioAdapter audioAdapter = new AudioAdapter(this);
        IError error = null;

        // If the line can't be obtained or opened, the exception is swallowed and playback goes
        // on.
        try {
            if (getMetadata().getAudioFormat() != null && !isSilent()) {
                setAudioLine((SourceDataLine) AudioSystem.getLine(info));
                getAudioLine().open(getMetadata().getAudioFormat());
                getAudioLine().start();
            }
        } catch (LineUnavailableException | IllegalArgumentException e) {
        }

        // Each play() begins counting the offset from 0 again.
        resetOffset();
        setEnd(getMetadata().getDuration());

        // Example: duration 60000 and a deleted part 50000..60000 sets the end to 50000.
        for (Part part : getDeletedParts()) {
            if (part.getEnd() >= getMetadata().getDuration()) {
                setEnd(part.getBegin());
            }
        }

        setReader(ToolFactory.makeReader(getMedia().getCanonicalPath()));
        getReader().addListener(videoAdapter);
        // Reads a first packet before seeking, so the container is open when seek(getStart())
        // runs.
        getReader().readPacket();
        seek(getStart());

        new Thread() {
            @Override
            public void run() {

                // The thread ends at once unless there is a new audio stream to play alongside the
                // video.
                if (!hasNewAudioStream()){
                    return;
                }
                if (audioPlayer != null) {
                    audioPlayer.stop();
                }

                audioPlayer = new AudioPlayer(getAudio(), audioAdapter);
                // If stop() ran before this assignment it could not reach the new player, so the
                // flag is checked again here.
                if (isStopped()) {
                    audioPlayer.stop();
                }
                // AudioPlayer.play() blocks, so the replacement audio runs on this thread.
                audioPlayer.play();
            }
        }.start();

        // The loop also ends when the video adapter reports no valid parts left.
        while ((error = getReader().readPacket()) == null && ! isStopped() && videoAdapter.hasValidParts()) {
            // Picture timestamps are in microseconds; e.g. a picture at 2000000 µs with 1500 ms
            // elapsed waits 500 ms.
            long sleepTime = TimeUnit.MICROSECONDS.toMillis(videoAdapter.getTimestamp()) -
                    (System.currentTimeMillis() - start);


            // A silent player skips the pacing sleep, so it reads as fast as it can.
            if (sleepTime > 0 && !isSilent()) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException ignored) {
                }
            }

            while (isSleep()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }
        }

        LOGGER.info("Finished play");
        // Listeners get onEnd only at end of file, not after a stop or another error.
        if (error!= null && error.getType() ==IError.Type.ERROR_EOF){
            getListeners().forEach(PlayListener::onEnd);
        }


        // Also stops the audio player, so both streams end together.
        stop();

        if (getAudioLine() != null) {
            try {
                // Drains before closing so audio already written still plays out.
                getAudioLine().drain();
                getAudioLine().close();
                setAudioLine(null);
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }
        }

        getReader().close();
    }

    /**
     * A null action queue counts as empty, so the result is false.
     */
    private boolean isStartPositionInsideReplaceAudioAction() {
        boolean result = false;
        for (UserAction action : getUserActionQueue() != null ? getUserActionQueue().getActions() : new ArrayList<UserAction>()){
            if (action instanceof ReplaceAudioAction){
                // Stops at the first replace-audio action whose range covers the start position.
                if (action.isIncludeTimeStamp(getStart())){
                    result = true;
                    break;
                }
            }

        }
        return result;
    }

    /**
     * Play.
     *
     * @param video     the video
     * @param timestamp the timestamp
     */
    public void play(IVideoPicture video, final long timestamp) {
        // Pictures go only to the listeners; this method draws nothing itself.
        getListeners().forEach(listener -> listener.onVideo(video, timestamp, this));
    }

    /**
     * Play.
     *
     * @param audio     the audio
     * @param timestamp the timestamp
     */
    public void play(final IAudioSamples audio, final long timestamp){
        getListeners().forEach(listener -> listener.onAudio(audio, timestamp, this));
        if (getAudioLine() != null) {
            // Copies exactly audio.getSize() bytes from the sample buffer before writing them to
            // the line.
            final byte[] rawBytes = audio.getData().getByteArray(0, audio.getSize());
            getAudioLine().write(rawBytes, 0, audio.getSize());
        }
    }

    /**
     * Same as play(IAudioSamples, long) but writes to the modified line, which is set only through
     * its setter.
     */
    public void playModifiedPart(final IAudioSamples audio, final long timestamp){
        getListeners().forEach( listener -> listener.onAudio(audio, timestamp, this));
        if (getModifiedAudioLine() != null) {
            final byte[] rawBytes = audio.getData().getByteArray(0, audio.getSize());

            getModifiedAudioLine().write(rawBytes, 0 , audio.getSize());
        }
    }

    /**
     * Stop.
     */
    @Override
    public void stop() {
        // Sets the flag that the play() loop and the audio thread check, then stops any running
        // audio player.
        this.setStopped(true);
        if (audioPlayer != null){
            audioPlayer.stop();
        }
    }

    /**
     * Sets sleep.
     *
     * @param sleep the sleep
     */
    @Override
    public void setSleep(boolean sleep) {
        // Pause state is passed on to the audio player so both streams pause together.
        super.setSleep(sleep);
        if (audioPlayer != null) {
            audioPlayer.setSleep(sleep);
        }
    }

    /** Getter for property 'listeners'.
     *
     * @return listeners.
     */
    public List<PlayListener> getListeners() {
        return listeners;
    }

    /**
     * Add listener void.
     *
     * @param listener the listener
     */
    public void addListener(PlayListener listener) {
        // Null listeners are ignored, so forEach never calls a null listener.
        if (listener != null) {
            getListeners().add(listener);
        }
    }

    @Override
    protected IVideoPicture applyActions(IVideoPicture picture, Long timestamp) {
        try {
            if (userActionQueue != null) {
                // Actions run in the order the queue returns them, each working on the previous
                // result.
                List<UserAction> actions = userActionQueue.getActionsByTimestamp(timestamp);

                if (actions.size() > 0) {
                    for (UserAction action : actions) {
                        picture = applyAction(picture, action);
                    }
                }
            }
        } catch (Exception e) {
        }
        return picture;
    }

    /**
     * Only the three overlay action types change the picture; any other action leaves it as it is.
     */
    private IVideoPicture applyAction(IVideoPicture picture, UserAction action) throws Exception {
        if (action instanceof AddTextOverlayAction) {
            picture = PreviewPlayerUtils.addImageOverlay(picture, (AddTextOverlayAction) action);
        } else if (action instanceof AddStandAloneTextAction) {
            picture = PreviewPlayerUtils.addStandAloneImageOverlay(picture, (AddStandAloneTextAction) action);
        } else if (action instanceof InsertPartAction) {
            picture = PreviewPlayerUtils.addStandAloneImageOverlay(picture, (InsertPartAction) action);
        }
        return picture;
    }

    private static final Logger LOGGER = Logger.getLogger(VideoPlayer.class);
}
