/*
 * Gives permission answers as bindable JavaFX properties, with a method to discard them.
 */
package com.ralrino.service.security;

import javafx.beans.property.BooleanProperty;

public interface AccessCheckerObserver {
    BooleanProperty isGranted(String permission);
    void reloadLicenseType();
}
