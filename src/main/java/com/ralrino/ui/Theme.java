/*
 * The two visual themes, dark and light, that the resolver chooses between.
 */
package com.ralrino.ui;

public enum Theme {
    DARK,
    LIGHT
}
