/*
 * Callbacks a player raises for each decoded video picture and audio sample, and once when
 * playback ends.
 */
package com.ralrino.media.player;

import com.ralrino.media.editor.MediaEditor;
import com.xuggle.xuggler.IAudioSamples;
import com.xuggle.xuggler.IVideoPicture;

public interface PlayListener {
    void onVideo(IVideoPicture video, long timestamp, MediaEditor player);
    void onAudio(IAudioSamples audio, long timestamp, MediaEditor player);
    void onEnd();


}
