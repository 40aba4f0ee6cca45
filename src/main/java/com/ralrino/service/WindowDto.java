/*
 * Carries a window's position, size and maximized and fullscreen flags, optionally with the Stage
 * they describe. equals and the copy constructor work on these values, and equals ignores the
 * stage.
 */
package com.ralrino.service;

import java.io.Serializable;

import javafx.stage.Stage;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class WindowDto implements Serializable {
    public double x, y, height, width;
    public boolean isMaximized, isFullscreen;
    public Stage stage;
    public boolean hasSize() {
        // True when either dimension is positive, so a default instance reports no size.
        return height > 0 || width > 0;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof WindowDto)) {
            return false;
        }
        WindowDto window = (WindowDto) other;
        return window.x == x && window.y == y && window.height == height && window.width == width
                && window.isMaximized == isMaximized && window.isFullscreen == isFullscreen;
    }

    public WindowDto() {
    }

    /**
     * Copies every field and shares the same Stage reference.
     */
    public WindowDto(WindowDto window) {
        x = window.x;
        y = window.y;
        width = window.width;
        height = window.height;
        isMaximized = window.isMaximized;
        isFullscreen = window.isFullscreen;
        stage = window.stage;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
