package com.ralrino.media.editor;

import com.ralrino.media.Metadata;

import java.io.File;
import java.io.IOException;

/**
 * Reads the key frames of a video once, so that an editor can move a selection onto the key frame a cut starts at
 * (the key-frame logic is the editor's own).
 */
public class VideoHelper extends MediaEditor {

    public VideoHelper(File video, Metadata metadata) throws IOException {
        setMedia(video);
        setMetadata(metadata);
        fillVideoFramesTimestamps();
    }
}
