/*
 * Base for text-overlay actions. It stores a prerendered overlay image path and position to
 * satisfy ImageOverlayAction, while the text field is left for subclasses to fill in.
 */
package com.ralrino.media.editor.tool;

public abstract class TextAction extends UserAction implements ImageOverlayAction {
    protected String text;
    protected String overlayImagePath;
    private Point position;

    /**
     * Default overlay box in pixels; TextActionExecutor also reads it to centre the overlay.
     */
    public static final int DEFAULT_OVERLAY_WIDTH = 460;
    public static final int DEFAULT_OVERLAY_HEIGHT = 185;

    public TextAction(String overlayImagePath, Point position){
        this.position = position;
        this.overlayImagePath = overlayImagePath;
    }

    public String getImagePath() {
        return overlayImagePath;
    }

    public String getText() {
        return text;
    }

    public Point getPosition() {
        return position;
    }
}
