/*
 * Describes a text segment shown on its own: an overlay image holding the rendered text, placed at
 * a position. It covers the span from start to end time of a given input file, whose audio the
 * executor keeps. Cloning rebuilds it from the same paths, times and position.
 */
package com.ralrino.media.editor.tool.addstandalonetext;

import com.ralrino.media.editor.tool.ModifyPartAction;
import com.ralrino.media.editor.tool.Point;
import com.ralrino.media.editor.tool.TextAction;
import com.ralrino.media.editor.tool.UserAction;

import javax.annotation.Resource;

@Resource(name = AddStandAloneTextAction.TYPE)
public class AddStandAloneTextAction extends TextAction implements ModifyPartAction {
    public static final String TYPE = "ADD_STAND_ALONE_TEXT";

    /**
     * Unlike the image insert, both ends of the range are set here, so the span is end minus
     * start.
     */
    public AddStandAloneTextAction(String inputFilePath, String overlayImagePath, Long startTime, Long endTime, Point position) throws Exception {
        super(overlayImagePath, position);
        this.setInputFilePath(inputFilePath);
        this.timeRange.setStartTime(startTime);
        this.timeRange.setEndTime(endTime);
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public UserAction cloneOperation() throws Exception {
        return new AddStandAloneTextAction(this.getInputFilePath(), this.getImagePath(),
                this.getStartTime(), this.getEndTime(), this.getPosition());
    }
}
