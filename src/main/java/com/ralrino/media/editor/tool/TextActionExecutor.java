/*
 * Executor base for text actions that adds centring of the default overlay box within the
 * requested frame.
 */
package com.ralrino.media.editor.tool;

import com.ralrino.media.Metadata;

public abstract class TextActionExecutor extends MediaActionExecutor
{
    protected final int DEFAULT_OVERLAY_WIDTH = TextAction.DEFAULT_OVERLAY_WIDTH;
    protected final int DEFAULT_OVERLAY_HEIGHT = TextAction.DEFAULT_OVERLAY_HEIGHT;

    public TextActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata) {
        super(action, outputFilePath, requestedMetadata);
    }

    protected String getOverlayPosition(){
        // For a 1280-by-720 frame, x = (1280-460)/2 = 410 and y = (720-185)/2 = 267 after integer
        // division, giving "410:267". A frame smaller than the box produces negative offsets.
        int x = (requestedMetadata.getWidth() - DEFAULT_OVERLAY_WIDTH) / 2;
        int y = (requestedMetadata.getHeight() - DEFAULT_OVERLAY_HEIGHT) / 2;
        return x + ":" + y;
    }
}
