/*
 * Declares operations to position and center a JavaFX stage and to record its position and size.
 */
package com.ralrino.service;

import javafx.stage.Stage;

public interface ScreenService {
    void positionWindow(Stage positionedWindow, boolean changeAfterScreens);
    void centerWindowOnScreen(Stage positionedWindow);
    void savePositionWindow(Stage positionedWindow);
    void saveSizeWindow(Stage positionedWindow);
}
