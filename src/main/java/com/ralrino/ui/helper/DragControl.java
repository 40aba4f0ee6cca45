/*
 * Adds a small green handle to a pane; dragging the handle moves the pane while keeping it within
 * the bounds of the screenshot pane. The handle is re-centred whenever the pane's width or height
 * changes, and until one of them changes it sits at the pane's origin. Each drag event is read in
 * the handle's own coordinates and applied directly to the pane's layout position.
 */
package com.ralrino.ui.helper;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

public class DragControl extends Pane {
    private final int SIZE = 6;

    private Pane parentNode;

    private Pane screenshot;

    public DragControl(Pane parentNode, Pane screenshot) {
        this.parentNode = parentNode;
        this.screenshot = screenshot;
        setPrefHeight(SIZE);
        setPrefWidth(SIZE);
        setStyle("-fx-border-color:green; -fx-background-color:green; -fx-border-width: 1; -fx-border-style: solid; ");

        parentNode.getChildren().add(this);
        parentNode.widthProperty().addListener(observable -> locateControl());
        parentNode.heightProperty().addListener(observable -> locateControl());

        this.setOnMouseMoved(event -> {
                    setCursor(Cursor.HAND);
                }
        );
        this.setOnMouseDragged(event -> mouseDragged(event));
    }

    /**
     * Keeps the control centered in the parent pane.
     */
    private void locateControl() {
        // For a 200 by 100 pane the handle goes to 97, 47, which is the centre less half of SIZE.
        double x = (parentNode.getWidth() - SIZE) / 2;
        double y = (parentNode.getHeight() - SIZE) / 2;

        setLayoutX(x);
        setLayoutY(y);
    }

    /**
     * Move the parent pane when the mouse is dragged from the control.
     */
    private void mouseDragged(MouseEvent event) {
        // These are the pointer's coordinates within the handle, so each drag event shifts the
        // pane by the pointer's distance from the handle's top-left. With layoutX at 100 and the
        // pointer at x 4, the new x is 104.
        double xDiff = event.getX();
        double yDiff = event.getY();

        double newX = parentNode.getLayoutX() + xDiff;
        double newY = parentNode.getLayoutY() + yDiff;

        placeBlockHorizontally(newX);
        placeBlockVertically(newY);
    }

    private void placeBlockHorizontally(double newX) {
        if (newX < 0) {
            newX = 0;
        }
        // The right clamp runs after the left one: with an 800-wide screenshot and a 200-wide
        // pane, 650 becomes 600, and a pane wider than the screenshot ends with a negative x.
        if (newX + parentNode.getWidth() > screenshot.getWidth()) {
            newX = screenshot.getWidth() - parentNode.getWidth();
        }

        parentNode.setLayoutX(newX);
    }

    private void placeBlockVertically(double newY) {
        if (newY < 0) {
            newY = 0;
        }
        if (newY + parentNode.getHeight() > screenshot.getHeight()) {
            newY = screenshot.getHeight() - parentNode.getHeight();
        }

        parentNode.setLayoutY(newY);
    }

    private boolean isFitToX(double x) {
        return x >= 0 && x + parentNode.getPrefWidth() < 800; //TODO get maximum size in general context
    }

    private boolean isFitToY(double y) {
        return y >= 0 && y + parentNode.getPrefHeight() < 460; //TODO get maximum size in general context
    }


}
