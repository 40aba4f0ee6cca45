package com.ralrino.media.editor.tool;

/**
 * A position on a video frame in pixels, from its top left corner.
 */
public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
