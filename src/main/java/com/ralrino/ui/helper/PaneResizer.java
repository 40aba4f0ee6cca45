/*
 * Makes region resizable and movable within clip by attaching eight resize handles at its corners
 * and edge midpoints, plus one drag handle at its centre. Each handle adds itself to region's
 * children and registers its own listeners in its constructor, so nothing needs to be kept here;
 * calling this twice adds a second set.
 */
package com.ralrino.ui.helper;

import javafx.scene.layout.Pane;

public class PaneResizer {

    public static void makeResizable(final Pane region, final Pane clip) {
        new ResizeControl(region, clip, ResizeControl.POSITION_X_LEFT, ResizeControl.POSITION_Y_TOP);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_LEFT, ResizeControl.POSITION_Y_MIDDLE);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_LEFT, ResizeControl.POSITION_Y_BOTTOM);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_MIDDLE, ResizeControl.POSITION_Y_TOP);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_MIDDLE, ResizeControl.POSITION_Y_BOTTOM);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_RIGHT, ResizeControl.POSITION_Y_TOP);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_RIGHT, ResizeControl.POSITION_Y_MIDDLE);
        new ResizeControl(region, clip, ResizeControl.POSITION_X_RIGHT, ResizeControl.POSITION_Y_BOTTOM);

        new DragControl(region, clip);
    }
}
