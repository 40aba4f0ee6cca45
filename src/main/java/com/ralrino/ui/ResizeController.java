/*
 * Lets a stage be resized from its right edge, its bottom edge, or the corner where they meet. One
 * handler is registered as a scene-wide event filter, so it sees mouse events before the nodes
 * under the pointer. Moves choose the cursor; a press on an edge records the starting screen
 * position and stage size; drags change the stage size by the distance moved. The cursor chosen on
 * the last move decides which dimensions a drag changes.
 */
package com.ralrino.ui;

import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

/**
 * Lets an undecorated (transparent) stage be resized by dragging its right and bottom edges.
 */
public class ResizeController implements EventHandler<MouseEvent> {

    private static final double BORDER = 6;

    private final Stage stage;
    private Cursor cursor = Cursor.DEFAULT;
    private double startX;
    private double startY;
    private double startWidth;
    private double startHeight;

    private ResizeController(Stage stage) {
        this.stage = stage;
    }

    public static void addResizeListener(Stage stage) {
        stage.getScene().addEventFilter(MouseEvent.ANY, new ResizeController(stage));
    }

    @Override
    public void handle(MouseEvent event) {
        Scene scene = stage.getScene();
        if (MouseEvent.MOUSE_MOVED.equals(event.getEventType())) {
            // A point within BORDER pixels of an edge counts as on that edge. In a scene 400 wide,
            // x 395 is on the right edge and x 394 is not.
            boolean right = event.getSceneX() > scene.getWidth() - BORDER;
            boolean bottom = event.getSceneY() > scene.getHeight() - BORDER;
            cursor = right && bottom ? Cursor.SE_RESIZE : right ? Cursor.E_RESIZE : bottom ? Cursor.S_RESIZE : Cursor.DEFAULT;
            scene.setCursor(cursor);
        } else if (MouseEvent.MOUSE_PRESSED.equals(event.getEventType()) && cursor != Cursor.DEFAULT) {
            startX = event.getScreenX();
            startY = event.getScreenY();
            startWidth = stage.getWidth();
            startHeight = stage.getHeight();
            // Consumed so the press on the edge does not also reach the node beneath it.
            event.consume();
        } else if (MouseEvent.MOUSE_DRAGGED.equals(event.getEventType()) && cursor != Cursor.DEFAULT) {
            if (cursor != Cursor.S_RESIZE) {
                // Screen coordinates are used because scene coordinates shift as the stage
                // resizes. For example, a start width of 400, pressed at screen x 1000 and dragged
                // to 1050, gives 450; a drag far to the left stops at the minimum width. A
                // bottom-edge drag leaves the width alone.
                stage.setWidth(Math.max(stage.getMinWidth(), startWidth + event.getScreenX() - startX));
            }
            if (cursor != Cursor.E_RESIZE) {
                stage.setHeight(Math.max(stage.getMinHeight(), startHeight + event.getScreenY() - startY));
            }
            event.consume();
        }
    }
}
