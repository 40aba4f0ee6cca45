/*
 * Helps place windows: it checks whether a saved position lies on any attached AWT screen device,
 * and centres a JavaFX window on the primary screen's visual bounds, shrinking it to fit first
 * when it is too large.
 */
package com.ralrino.tools;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Window;

public class StageUtil {

    private static boolean isPositionInBounds(double x, double y, Rectangle bounds) {
        // Edges count as inside, so a point exactly on the right or bottom edge of a screen
        // matches.
        return (x >= bounds.getX() && x <= bounds.getX() + bounds.getWidth() && y >= bounds.getY() && y <= bounds.getY() + bounds.getHeight());
    }

    public static boolean isScreenCoordinatesAvailable(double x, double y, double width, double height) {
        // Exactly (0,0) returns false before any screen is checked; only the x/y point is tested
        // against each device's bounds.
        if (x == 0 && y == 0) {
            return false;
        }
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        for (GraphicsDevice gd : ge.getScreenDevices()) {
            Rectangle bounds = gd.getDefaultConfiguration().getBounds();
            if (isPositionInBounds(x, y, bounds)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Offsets are computed from the visual bounds' width and height only. Example: a 1920-wide
     * visual area and an 800-wide window give x = 560. With a requested width of 2500, the window
     * is first set to 1920, min gives 1920, and x becomes 0.
     */
    public static void centerWindowOnScreen(double width, double height, Window positionedWindow) {
        final double xPos;
        final double yPos;

        // get the primary screen bounds
        final Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();

        // check if the positionedWindow is not wider/height than the primary screen
        if (width > primScreenBounds.getWidth()) {
            // The window is only shrunk here, never enlarged.
            positionedWindow.setWidth(primScreenBounds.getWidth());
        }
        if (height > primScreenBounds.getHeight()) {
            positionedWindow.setHeight(primScreenBounds.getHeight());
        }

        // center the positionedWindow on the screen
        xPos = (primScreenBounds.getWidth() - Math.min(width, positionedWindow.getWidth())) / 2;
        positionedWindow.setX(xPos);

        yPos = (primScreenBounds.getHeight() - Math.min(height, positionedWindow.getHeight())) / 2;
        positionedWindow.setY(yPos);
    }
}
