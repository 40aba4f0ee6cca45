package com.ralrino.media.editor;

import com.ralrino.media.editor.tool.UserActionQueue;
import com.ralrino.media.editor.tool.replaceaudio.ReplaceAudioAction;
import com.ralrino.media.player.VideoPlayer;
import com.ralrino.tools.ImageUtils;
import com.xuggle.mediatool.MediaToolAdapter;
import com.xuggle.mediatool.event.AudioSamplesEvent;
import com.xuggle.mediatool.event.IAudioSamplesEvent;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.mediatool.event.VideoPictureEvent;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

/**
 * Passes on what an edit keeps of the decoded media: drops the pictures and samples inside the editor's deleted
 * parts, moves the later ones back by the deleted length and draws the actions onto the pictures. A player gets
 * them to show and play at their media time stamps (the original audio of a replaced part is only shown, not
 * played); any other editor passes them on to its listeners, such as a writer, at the edited time stamps.
 */
public class VideoAdapter extends MediaToolAdapter {
    private final MediaEditor editor;
    private final UserActionQueue userActionQueue;
    private final VideoPlayer player;
    private boolean isAudioReplaced;
    private boolean hasValidPicture = false;
    private long mediaTimestamp = 0;
    private long timestamp = 0;

    public VideoAdapter(MediaEditor editor, UserActionQueue userActionQueue) {
        this(editor, userActionQueue, false);
    }

    /**
     * @param isAudioReplaced whether the media starts inside a part whose audio is replaced
     */
    public VideoAdapter(MediaEditor editor, UserActionQueue userActionQueue, boolean isAudioReplaced) {
        this.editor = editor;
        this.userActionQueue = userActionQueue;
        this.isAudioReplaced = isAudioReplaced;
        this.player = editor instanceof VideoPlayer ? (VideoPlayer) editor : null;
    }

    public boolean hasValidPicture() {
        return hasValidPicture;
    }

    /**
     * @return whether the media read so far ends before the end of the edit
     */
    public boolean hasValidParts() {
        return mediaTimestamp < editor.getEnd();
    }

    /**
     * @return the edited time stamp of the last picture or samples kept, in microseconds
     */
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void onVideoPicture(IVideoPictureEvent event) {
        long time = event.getTimeStamp();
        if (!keep(time)) {
            return;
        }
        IVideoPicture picture = editor.applyActions(event.getPicture(), time);
        hasValidPicture = true;
        if (player != null) {
            player.play(picture, time);
        } else {
            picture = ImageUtils.convert(picture.getPixelType(), ImageUtils.convert(picture), timestamp);
            super.onVideoPicture(new VideoPictureEvent(picture));
        }
    }

    @Override
    public void onAudioSamples(IAudioSamplesEvent event) {
        IAudioSamples samples = event.getAudioSamples();
        long time = samples.getTimeStamp();
        if (!keep(time)) {
            return;
        }
        if (userActionQueue != null) {
            isAudioReplaced = userActionQueue.getActionsByTimestamp(time).stream()
                    .anyMatch(action -> action instanceof ReplaceAudioAction);
        }
        if (player == null) {
            samples.setTimeStamp(timestamp);
            super.onAudioSamples(new AudioSamplesEvent(this, samples, editor.getAudioIndex()));
        } else if (isAudioReplaced) {
            player.playModifiedPart(samples, time);
        } else {
            player.play(samples, time);
        }
    }

    private boolean keep(long time) {
        mediaTimestamp = time;
        long deleted = 0;
        for (Part part : editor.getDeletedParts()) {
            if (part.contains(time)) {
                return false;
            }
            if (part.getEnd() < time) {
                deleted += part.getLength();
            }
        }
        timestamp = time - deleted;
        return true;
    }
}
