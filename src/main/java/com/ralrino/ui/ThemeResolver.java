/*
 * Contract for the current theme and the window sizing that depends on it. It reports, sets and
 * switches the theme and notifies listeners. It also exposes the collapsed flag and the
 * minimum-size properties, resolves theme-specific resources, and takes window sizes that can
 * toggle the collapsed state. The constants are the minimum window sizes for each theme and
 * collapse state.
 */
package com.ralrino.ui;

import com.ralrino.ui.listener.ChangeThemeListener;

import java.net.URL;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;

public interface ThemeResolver {

    double LIGHT_COLLAPSED_MIN_WIDTH = 855D;
    double LIGHT_COLLAPSED_MIN_HEIGHT = 750D;
    double LIGHT_MIN_WIDTH = 905D;
    double LIGHT_MIN_HEIGHT = 700D;
    double DARK_MIN_WIDTH = 950D;
    double DARK_MIN_HEIGHT = 690D;

    boolean isCollapsible();

    BooleanProperty collapsedProperty();

    boolean isCollapsed();

    DoubleProperty minWidthProperty();

    DoubleProperty minHeightProperty();

    void computeMinSize(double width, double height);

    void collapse();

    void collapse(Runnable onCollapse);

    void addListener(ChangeThemeListener listener);

    Theme getTheme();

    void setTheme(Theme theme);

    void switchTheme();

    boolean isSwitchable();

    String getPath();

    URL getResource(String name);
}
