/*
 * Creates buttons for the UI. A primary button gets the "primary" style class, and its text is
 * forced to upper case from then on; `DialogController` finds primary buttons by that class. Every
 * overload delegates to the four-argument version, defaulting to non-primary and a null handler.
 */
package com.ralrino.ui;

import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This class is used to create button according to style class
 */
@Component
public class ButtonFactory {

    public static final String PRIMARY_CLASS = "primary";

    public Button getButton(String text, boolean isPrimary, boolean shouldCloseWindow, EventHandler<ActionEvent> handler) {
        Button button = new Button(text);
        button.setOnAction(handler);
        if (isPrimary) {
            button.getStyleClass().add(PRIMARY_CLASS);
            toUpperCase(button);
        }
        return button;
    }

    public Button getButton(String text, boolean isPrimary, EventHandler<ActionEvent> handler) {
        // Passes true for `shouldCloseWindow` on behalf of callers that do not choose it.
        return getButton(text, isPrimary, true, handler);
    }

    public Button getButton(String text) {
        return getButton(text, false, null);
    }

    public Button getButton(String text, boolean isPrimary) {
        return getButton(text, isPrimary, null);
    }

    public void toUpperCase(Labeled labeled) {
        if(labeled != null) {
            toUpperCase(labeled.textProperty());
        }
    }

    /**
     * Uppercases the current value, then adds a listener that uppercases every later value.
     * Setting the property inside the listener fires it once more with text that is already upper
     * case; because the value is equal, the chain stops there. `StringUtils.upperCase` returns
     * null for null text.
     */
    public void toUpperCase(StringProperty property) {
        if(property != null) {
            property.setValue(StringUtils.upperCase(property.getValue()));
            property.addListener((observable, oldValue, newValue) -> property.setValue(StringUtils.upperCase(newValue)));
        }

    }
}
