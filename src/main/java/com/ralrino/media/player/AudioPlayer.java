/*
 * Plays an audio file over and over by handing its decoded packets to an AudioAdapter listener,
 * pacing the reads against wall-clock time until the inherited stopped flag is set. Each pass of
 * play() opens a fresh reader and reads packets until an error or a stop. It then adds the
 * adapter's last audio length to the inherited offset and starts the file again.
 */
package com.ralrino.media.player;

import com.ralrino.media.editor.AudioAdapter;
import com.ralrino.media.editor.MediaEditor;
import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.xuggler.IError;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This takes audio source file and plays the data to the audio line
 */

public class AudioPlayer extends MediaEditor {
    /**
     * Listener attached to every reader play() opens; its last audio length drives both the pacing
     * and the offset.
     */
    private AudioAdapter audioAdapter;

    /** Getter for property 'audioAdapter'.
     *
     * @return audioAdapter.
     */
    public AudioAdapter getAudioAdapter() {
        return audioAdapter;
    }

    /** Setter for property 'audioAdapter'.
     *
     * @param audioAdapter Value to set for property 'audioAdapter'.
     */
    public void setAudioAdapter(AudioAdapter audioAdapter) {
        this.audioAdapter = audioAdapter;
    }

    public AudioPlayer(File audio, AudioAdapter audioAdapter) {
        setAudio(audio);
        setAudioAdapter(audioAdapter);
    }

    private static final Logger LOGGER = Logger.getLogger(AudioPlayer.class);

    /**
     * Blocks the calling thread until stopped; start is taken once, so the elapsed time keeps
     * growing across repeats of the file.
     */
    public void play() {

        long start = System.currentTimeMillis();
        while (!isStopped()) {
            IError error = null;
            IMediaReader audioReader = null;

            try {
                audioReader = ToolFactory.makeReader(getAudio().getCanonicalPath());
            } catch (IOException e) {
                LOGGER.error("Can't read audio",e);
            }

            // The reader is null only when getCanonicalPath threw, and then play returns instead
            // of looping.
            if (audioReader == null) {
                return;
            }

            audioReader.addListener(getAudioAdapter());
            try {
                audioReader.readPacket();
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
            }

            while (error==null && !isStopped()) {

                long timestamp = TimeUnit.MICROSECONDS.toMillis(getAudioAdapter().getLastAudioLength());
                long duration = TimeUnit.MICROSECONDS.toMillis(audioReader.getContainer().getDuration());

                // Java's remainder keeps the dividend's sign: timestamp 3000, elapsed 500,
                // duration 10000 gives 2500 ms of sleep, while elapsed 12500 gives -9500 and no
                // sleep; a duration of 0 or less divides by 1, so sleepTime is 0.
                long sleepTime = (timestamp - (System.currentTimeMillis() - start)) % (duration >0 ? duration : 1);

                try {
                    error = audioReader.readPacket();
                } catch (Throwable e) {
                    LOGGER.error(e.getMessage(), e);
                }

                if (sleepTime > 0) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }

                // Holds playback while the inherited sleep flag is set, polling every 10 ms.
                while (isSleep()) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }
                }
            }

            if (error != null) {
                LOGGER.error(error);
            }

            setOffset(getOffset() + getAudioAdapter().getLastAudioLength());
            audioReader.close();
        }
    }
}
