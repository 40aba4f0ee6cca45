/*
 * Describes a text overlay, given as an image path and a position, that is inserted for a set
 * duration starting at one timestamp. The time range is collapsed to a single point at the start.
 * The covered span comes from the duration instead, both here and in the executor.
 */
package com.ralrino.media.editor.tool.inserttext;

import com.ralrino.media.editor.tool.InsertPartAction;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.TextAction;
import com.ralrino.media.editor.tool.UserAction;

public class InsertTextAction extends TextAction implements InsertPartAction {

    public static final String TYPE = "ADD_INSERT_TEXT";
    private Long duration;

    public InsertTextAction(String overlayImagePath, Long startTime, Long duration, Point position) throws Exception {
        super(overlayImagePath, position);
        this.duration = duration;
        // Start and end are both set to startTime, so the range marks where the insert goes rather
        // than how long it lasts.
        this.timeRange.setStartTime(startTime);
        this.timeRange.setEndTime(startTime);
    }

    @Override
    public Long getDuration() {
        return duration;
    }

    @Override
    public boolean isIncludeTimeStamp(Long timestamp) {
        // Inclusive at both ends. With a start of 2,000,000 and a duration of 500,000, every
        // timestamp from 2,000,000 through 2,500,000 matches. A null duration fails on unboxing.
        return timestamp >= getStartTime() && timestamp <= getStartTime() + getDuration();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public UserAction cloneOperation() {
        return null;
    }
}
