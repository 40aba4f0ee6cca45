/*
 * Models a request to insert an image as a new timed segment. It holds the image path, its
 * on-screen position and a length in microseconds, with the start time kept in the inherited time
 * range. An executor reads these values to render the segment, and cloneOperation copies them into
 * a fresh action.
 */
package com.ralrino.media.editor.tool.addimage;

import com.ralrino.media.editor.tool.InsertPartAction;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.UserAction;

import javax.annotation.Resource;

@Resource(name = AddImageAction.TYPE)
public class AddImageAction extends UserAction implements InsertPartAction {
    public final static String TYPE = "ADD_IMAGE";
    private Long duration;
    private String imagePath;
    private Point position;

    public AddImageAction(String imagePath, Long startTime, Long duration, Point position) {
        this.duration = duration;
        // Both ends of the range are set to the start, so the segment's length lives only in
        // duration and not in the range.
        this.timeRange.setStartTime(startTime);
        this.timeRange.setEndTime(startTime);
        this.imagePath = imagePath;
        this.position = position;
    }

    @Override
    public Long getDuration() {
        return this.duration;
    }

    @Override
    public Long getStartTime() {
        return this.timeRange.getStartTime();
    }

    @Override
    public String getImagePath() {
        return this.imagePath;
    }

    @Override
    public Point getPosition() {
        return this.position;
    }

    @Override
    public boolean isIncludeTimeStamp(Long timestamp) {
        // Inclusive at both ends; it unboxes its values, so it needs a non-null timestamp and
        // duration. With start 1,000,000 and duration 2,000,000, timestamps 1,000,000 through
        // 3,000,000 match.
        return timestamp >= getStartTime() && timestamp <= getStartTime() + getDuration();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public UserAction cloneOperation() {
        return new AddImageAction(this.imagePath, this.getStartTime(), this.getDuration(), this.position);
    }
}
