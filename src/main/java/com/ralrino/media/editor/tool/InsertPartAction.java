/*
 * Overlay action that also carries a start time and a duration.
 */
package com.ralrino.media.editor.tool;

public interface InsertPartAction extends ImageOverlayAction {
    public Long getStartTime();
    public Long getDuration();
}
