/*
 * Describes an action that places an image file at a position.
 */
package com.ralrino.media.editor.tool;

public interface ImageOverlayAction {
    public Point getPosition();
    public String getImagePath();
}
