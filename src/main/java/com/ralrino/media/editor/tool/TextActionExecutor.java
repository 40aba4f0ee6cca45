package com.ralrino.media.editor.tool;

import com.ralrino.media.Metadata;

public abstract class TextActionExecutor extends MediaActionExecutor
{
    protected final int DEFAULT_OVERLAY_WIDTH = 460;
    protected final int DEFAULT_OVERLAY_HEIGHT = 185;

    public TextActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath, requestedMetadata);
    }

    protected String getOverlayPosition(){
        int x = (requestedMetadata.getWidth() - DEFAULT_OVERLAY_WIDTH) / 2;
        int y = (requestedMetadata.getHeight() - DEFAULT_OVERLAY_HEIGHT) / 2;
        return x + ":" + y;
    }
}
