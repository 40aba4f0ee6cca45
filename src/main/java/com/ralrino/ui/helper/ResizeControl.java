/*
 * Provides a 6-pixel green handle that sits on one corner or edge midpoint of a pane, chosen by an
 * x and a y position of -1, 0 or 1, and resizes the pane while dragged. It follows the pane's size
 * changes to stay in place and shows a matching resize cursor. When a drag is detected it installs
 * a drag handler on the pane, and it removes that handler on release. Each drag event adjusts
 * width and height separately, clamped to the screenshot pane and to a minimum size.
 */
package com.ralrino.ui.helper;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

class ResizeControl extends Pane  {
    static final int POSITION_Y_TOP = -1;
    static final int POSITION_Y_MIDDLE = 0;
    static final int POSITION_Y_BOTTOM = 1;

    static final int POSITION_X_LEFT = -1;
    static final int POSITION_X_MIDDLE = 0;
    static final int POSITION_X_RIGHT = 1;

    /**
     * A drag that would leave the pane narrower than 150 or shorter than 40 is dropped for that
     * axis only, so the other axis can still change.
     */
    private static final int MIN_WIDTH = 150;
    private static final int MIN_HEIGHT = 40;

    private int xPosition;
    private int yPosition;
    private final int SIZE = 6;

    private Pane parentNode;

    private Pane screenshot;

    ResizeControl(Pane resizedNode, Pane screenshot, int xPosition, int yPosition) {
        this.xPosition = xPosition;
        this.yPosition = yPosition;
        this.parentNode = resizedNode;
        this.screenshot = screenshot;

        setPrefHeight(SIZE);
        setPrefWidth(SIZE);
        setStyle("-fx-border-color:green; -fx-background-color:green; -fx-border-width: 1; -fx-border-style: solid;");

        resizedNode.getChildren().add(this);

        resizedNode.widthProperty().addListener(observable -> locateControl());
        resizedNode.heightProperty().addListener(observable -> locateControl());
        // Middle-x handles sit on the top or bottom edge and get a vertical cursor, and middle-y
        // ones get a horizontal cursor; the last branch is reached only by the right-top corner.
        this.setOnMouseMoved(event -> {
                if (xPosition == POSITION_X_MIDDLE) {
                    this.setCursor(Cursor.N_RESIZE);
                } else if (yPosition == POSITION_Y_MIDDLE) {
                    this.setCursor(Cursor.E_RESIZE);
                } else if (xPosition == POSITION_X_LEFT && yPosition == POSITION_Y_TOP) {
                    this.setCursor(Cursor.NW_RESIZE);
                } else if (xPosition == POSITION_X_RIGHT && yPosition == POSITION_Y_BOTTOM) {
                    this.setCursor(Cursor.SE_RESIZE);
                } else if (xPosition == POSITION_X_LEFT && yPosition == POSITION_Y_BOTTOM) {
                    this.setCursor(Cursor.SW_RESIZE);
                } else {
                    this.setCursor(Cursor.NE_RESIZE);
                }
            }
        );
        // The handler goes on the pane rather than on this handle, so drag events from the handle
        // bubble up to it in the pane's coordinates, which the resize arithmetic relies on. On
        // release the pane's drag handler is cleared, whatever it is.
        this.setOnDragDetected(event ->
                resizedNode.setOnMouseDragged(e -> this.mouseDragged(e))
        );
        this.setOnMouseReleased(event -> resizedNode.setOnMouseDragged(null));
    }

    /**
     * Places the control on its edge or corner of the resized pane.
     */
    private void locateControl() {
        double x = 0;
        double y = 0;

        switch (xPosition) {
            case POSITION_X_MIDDLE: {
                x = parentNode.getWidth() / 2;
                break;
            }
            case POSITION_X_RIGHT: {
                x = parentNode.getWidth();
                break;
            }
        }
        // Subtracting half of SIZE centres the handle on its point: for a 200-wide pane a right
        // handle lands at 197, a middle one at 97 and a left one at -3.
        x -= getOffset();

        switch (yPosition) {
            case POSITION_Y_MIDDLE: {
                y = parentNode.getHeight() / 2;
                break;
            }
            case POSITION_Y_BOTTOM: {
                y = parentNode.getHeight();
                break;
            }
        }
        y -= getOffset();

        setLayoutX(x);
        setLayoutY(y);
    }

    /**
     * Resize the parent pane when the mouse is dragged from the control.
     */
    private void mouseDragged(MouseEvent event) {
        placeBlockHorizontally(event);
        placeBlockVertically(event);
    }

    private void placeBlockHorizontally(MouseEvent event) {
        double widthDiff = 0;
        double xDiff = 0;

        //Handle horizontal resizing
        if (xPosition == ResizeControl.POSITION_X_LEFT) {
            // The pointer x is how far the left edge moves: with layoutX 50, prefWidth 300 and the
            // pointer at 20, x becomes 70 and width becomes 280.
            widthDiff = -event.getX();
            xDiff = event.getX();
        }
        if (xPosition == ResizeControl.POSITION_X_RIGHT) {
            // The new width equals the pointer x, so a pointer at 320 gives a width of 320; middle
            // handles leave both diffs at zero. Preferred width is used, not the current width.
            widthDiff = event.getX() - parentNode.getPrefWidth();
        }

        double newBlockX = parentNode.getLayoutX() + xDiff;
        double newBlockWidth = parentNode.getPrefWidth() + widthDiff;

        // An overshoot past the left edge trims the width by that amount and pins x at 0, and the
        // right clamp then caps the width before the minimum is checked.
        if (newBlockX < 0) {
            newBlockWidth = newBlockWidth + newBlockX;
            newBlockX = 0;
        }
        if (newBlockX + newBlockWidth > screenshot.getWidth()) {
            newBlockWidth = screenshot.getWidth() - newBlockX;
        }
        if (newBlockWidth < MIN_WIDTH) {
            return;
        }
        parentNode.setPrefWidth(newBlockWidth);
        parentNode.setLayoutX(newBlockX);
    }

    private void placeBlockVertically(MouseEvent event) {
        double heightDiff = 0;
        double yDiff = 0;

        //Handle vertical resizing
        if (yPosition == ResizeControl.POSITION_Y_TOP) {
            heightDiff = -event.getY();
            yDiff = event.getY();
        }
        if (yPosition == ResizeControl.POSITION_Y_BOTTOM) {
            heightDiff = event.getY() - parentNode.getPrefHeight();
        }

        double newBlockY = parentNode.getLayoutY() + yDiff;
        double newBlockHeight = parentNode.getPrefHeight() + heightDiff;

        if (newBlockY < 0) {
            newBlockHeight = newBlockHeight + newBlockY;
            newBlockY = 0;
        }
        if (newBlockY + newBlockHeight > screenshot.getHeight()) {
            newBlockHeight = screenshot.getHeight() - newBlockY;
        }

        if (newBlockHeight < MIN_HEIGHT) {
            return;
        }

        parentNode.setPrefHeight(newBlockHeight);
        parentNode.setLayoutY(newBlockY);
    }

    private double getOffset() {
        return (double)SIZE/2;
    }
}
