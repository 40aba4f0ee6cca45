/*
 * Lays out a text field and a close button side by side in a one-row grid inside a Group, and fans
 * events out to handlers registered on it. Each key typed in the field goes to every key handler,
 * and each click on the button goes to every mouse handler. Handlers live in hash sets, so adding
 * the same one twice has no effect and the calling order is not fixed. Subclasses can change the
 * style classes by overriding the two class-name getters.
 */
package com.ralrino.ui.editors;

import java.util.HashSet;
import java.util.Set;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;

public class TagsEditor extends Group {

    private TextField textField = null;
    private GridPane grid = null;
    private Button closeButton = null;

    private Set<EventHandler<KeyEvent>> keyHandlers = new HashSet<EventHandler<KeyEvent>>();
    private Set<EventHandler<MouseEvent>> mouseHandlers = new HashSet<EventHandler<MouseEvent>>();

    public TagsEditor() {

        textField = new TextField();

        textField.setStyle(".text-field");

        // The field is wired here, so a field passed later to setTextField is neither placed in
        // the grid nor forwards its key events.
        textField.setOnKeyTyped(event -> {
                if(keyHandlers != null && keyHandlers.size() > 0) {
                    for(EventHandler<KeyEvent> handler : keyHandlers) {
                        handler.handle(event);
                    }
                }
        });

        closeButton = createCloseButton();
        // setOnMouseClicked holds one handler, so this replaces the one set in createCloseButton
        // and each click reaches the registered handlers once.
        closeButton.setOnMouseClicked(event -> {
                if(mouseHandlers != null && mouseHandlers.size() > 0) {
                    for(EventHandler<MouseEvent> handler : mouseHandlers) {
                        handler.handle(event);
                    }
                }
            });

        grid = new GridPane();
        grid.setLayoutX(1);
        grid.setLayoutY(1);
        grid.setHgap(0);

        // getGroupClass here, and getButtonClass through createCloseButton, run inside the
        // constructor, so an override of either runs before the subclass's own fields are
        // initialised.
        grid.getStyleClass().add(getGroupClass());

        // The field's column is right-aligned and the button's column left-aligned, so the two
        // meet at the column boundary.
        ColumnConstraints txtComponent = new ColumnConstraints();
        txtComponent.setHalignment(HPos.RIGHT);

        grid.getColumnConstraints().add(txtComponent);

        ColumnConstraints closeBtnCC = new ColumnConstraints();
        closeBtnCC.setHalignment(HPos.LEFT);


        // The single row is top-aligned at a preferred height of 12, while the button prefers 16.
        RowConstraints closeBtnRC = new RowConstraints();
        closeBtnRC.setValignment(VPos.TOP);
        closeBtnRC.setPrefHeight(12.0);
        grid.getColumnConstraints().add(closeBtnCC);
        grid.getRowConstraints().add(closeBtnRC);

        grid.add(textField, 0, 0);
        grid.add(closeButton, 1, 0);

        getChildren().addAll(grid);
    }

    protected Button createCloseButton() {
        Button button = new Button();
        button.setOnMouseClicked(event -> {
                if(mouseHandlers != null && mouseHandlers.size() > 0) {
                    for(EventHandler<MouseEvent> handler : mouseHandlers) {
                        handler.handle(event);
                    }
                }
        });
        button.setPrefHeight(16.0);
        button.getStyleClass().add(getButtonClass());
        return button;
    }

    public TextField getTextField() {
        return textField;
    }

    public void setTextField(TextField textField) {
        this.textField = textField;
    }

    public GridPane getGrid() {
        return grid;
    }

    /**
     * Replacing the grid leaves the Group's children unchanged; they still hold the grid built in
     * the constructor.
     */
    public void setGrid(GridPane grid) {
        this.grid = grid;
    }

    /**
     * Null handlers are ignored by both the add and the remove methods.
     */
    public void addKeyHandler(EventHandler<KeyEvent> handler) {
        if(handler != null) {
            keyHandlers.add(handler);
        }
    }

    public void removeKeyHandler(EventHandler<KeyEvent> handler) {
        if(handler != null) {
            keyHandlers.remove(handler);
        }
    }

    public void addMouseHandlers(EventHandler<MouseEvent> handler) {
        if(handler != null) {
            mouseHandlers.add(handler);
        }
    }

    public void removeMouseHandlers(EventHandler<MouseEvent> handler) {
        if(handler != null) {
            mouseHandlers.remove(handler);
        }
    }

    public String getButtonClass() {
        return "tags-editor-basic-button";
    }

    public String getGroupClass() {
        return "text-out-edit-tags-border";
    }
}
