/*
 * Relays decoded audio samples to its listeners, shifted by the editor's current offset and
 * relabelled with the editor's audio stream index, while every other media event is dropped. It
 * records each sample's unshifted timestamp, which MediaEditor.addAudioStream adds to the offset
 * after each pass over the audio file. When the editor is a VideoPlayer with a separate audio
 * file, samples are also handed to it for playback.
 */
package com.ralrino.media.editor;

import com.ralrino.media.player.VideoPlayer;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.IAddStreamEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.ICloseCoderEvent;
import com.xuggle.mediatool.event.ICloseEvent;
import com.xuggle.mediatool.event.IOpenCoderEvent;
import com.xuggle.mediatool.event.IOpenEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;

/** Shifts decoded audio samples by the editor's offset and forwards them to the audio stream. */

public class AudioAdapter extends MediaToolAdapter {
    /**
     * Timestamp of the latest sample before shifting; after a full pass it holds the last sample's
     * time, so the next pass is placed right after it.
     */
    private long lastAudioLength = 0L;
    /**
     * MediaEditor.addAudioStream keeps reopening the audio file while this stays false.
     */
    private boolean isFinished = false;
    private MediaEditor editor;
    private VideoPlayer player;
    private int repeatTime = 1;

    public long getLastAudioLength() {
        return lastAudioLength;
    }

    public void setLastAudioLength(long lastAudioLength) {
        this.lastAudioLength = lastAudioLength;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public void setFinished(boolean finished) {
        isFinished = finished;
    }

    public MediaEditor getEditor() {
        return editor;
    }

    public void setEditor(MediaEditor editor) {
        this.editor = editor;
    }

    public VideoPlayer getPlayer() {
        return player;
    }

    public void setPlayer(VideoPlayer player) {
        this.player = player;
    }

    public int getRepeatTime() {
        return repeatTime;
    }

    public void setRepeatTime(int repeatTime) {
        this.repeatTime = repeatTime;
    }

    public AudioAdapter(MediaEditor editor) {
        setEditor(editor);
        // Only an editor that is a VideoPlayer gets playback; otherwise player stays null and
        // samples are only forwarded.
        if (editor instanceof VideoPlayer) {
            setPlayer((VideoPlayer) editor);
        }
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        IAudioSamples samples = event.getAudioSamples();
        // Read before the offset is added, so it is a position within the audio file itself.
        setLastAudioLength(samples.getTimeStamp());
        samples.setTimeStamp(samples.getTimeStamp() + getEditor().getOffset());
        // The new event carries the editor's audio index: 1 when the media is video, 0 for mp3.
        super.onAudioSamples(new AudioSamplesEvent(this, samples, getEditor().getAudioIndex()));
        if (getPlayer() != null && getPlayer().hasNewAudioStream()) {
            getPlayer().play(samples, event.getTimeStamp() != null ? event.getTimeStamp() : -1);
        }
    }

    /**
     * These empty overrides replace the adapter's default forwarding, so the attached writer
     * receives only the re-indexed audio samples.
     */
    @Override
    public void onAddStream(IAddStreamEvent event) {
    }

    @Override
    public void onCloseCoder(ICloseCoderEvent event) {
    }

    @Override
    public void onOpen(IOpenEvent event) {
    }

    @Override
    public void onOpenCoder(IOpenCoderEvent event) {
    }

    @Override
    public void onClose(ICloseEvent event) {
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent event) {
    }
}
