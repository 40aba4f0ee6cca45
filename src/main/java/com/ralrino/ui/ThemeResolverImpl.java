/*
 * Spring bean that reports the theme as LIGHT and keeps the collapsed flag in the SettingService
 * boolean property "collapsed". During start-up, afterPropertiesSet loads three fonts and
 * registers a listener on that flag, so every change recomputes the minimum width and height. The
 * min-size properties are created lazily and then updated in place, which keeps existing bindings
 * valid. setTheme saves the theme name under "theme", recomputes the sizes and notifies listeners.
 * computeMinSize receives the window size on each call and flips the collapsed flag as the width
 * approaches or moves away from the minimum.
 */
package com.ralrino.ui;

import com.ralrino.service.SettingService;
import com.ralrino.ui.listener.ChangeThemeListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.scene.text.Font;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class ThemeResolverImpl implements ThemeResolver, InitializingBean {

    @Autowired
    private  SettingService settingService;
    @Value("${app.theme.default}")
    private String defaultTheme;
    @Value("${app.theme.switchable}")
    private boolean isSwitchable;

    /**
     * Null listeners are skipped, and the rest are notified in registration order on each
     * setTheme.
     */
    private List<ChangeThemeListener> listeners = new ArrayList<>();

    private DoubleProperty minWidthProperty;
    private DoubleProperty minHeightProperty;
    /**
     * Distance between the last window width and the minimum width, used to tell whether the
     * window is shrinking toward the minimum or growing away from it; it starts at 0.
     */
    private double lastWidthDifference;

    private static final Logger LOGGER = Logger.getLogger(ThemeResolverImpl.class);

    @Override
    public boolean isCollapsible() {
        return getTheme() == Theme.LIGHT;
    }

    @Override
    public BooleanProperty collapsedProperty() {
        return settingService.getPropertyBoolean("collapsed");
    }

    @Override
    public boolean isCollapsed() {
        return collapsedProperty().getValue();
    }

    @Override
    public DoubleProperty minWidthProperty() {
        // Created on first use and updated in place afterwards, so callers that bound to it keep
        // following the recomputed value.
        if (minWidthProperty == null) {
            minWidthProperty = new SimpleDoubleProperty(computeMinWidth());
        }
        return minWidthProperty;
    }

    private double computeMinWidth() {
        double minWidth = DARK_MIN_WIDTH;
        if (getTheme() == Theme.LIGHT) {
            minWidth = isCollapsed() ? LIGHT_COLLAPSED_MIN_WIDTH : LIGHT_MIN_WIDTH;
        }
        return minWidth;
    }

    @Override
    public DoubleProperty minHeightProperty() {
        if (minHeightProperty == null) {
            minHeightProperty = new SimpleDoubleProperty(computeMinHeight());
        }
        return minHeightProperty;
    }

    @Override
    public void computeMinSize(double width, double height) {
        // Example with LIGHT, not collapsed and a minimum of 905: width 912 gives a difference of
        // 7, and if the previous difference was 20, collapsing is queued. Once collapsed the
        // minimum becomes 855; width 960 then gives 105 > 100, and if the previous difference was
        // 90, expanding is queued. On the first call the stored difference is 0, so no collapse
        // can trigger.
        double difference = Math.abs(width - minWidthProperty().getValue());
        if (isCollapsible() && !isCollapsed()) {
            if (difference < 10 && lastWidthDifference > difference) {
                // The change, and the recompute it triggers through the collapsed listener, run
                // later on the FX thread.
                Platform.runLater(() -> collapsedProperty().setValue(true));
            }
        } else if (isCollapsed() && difference > getCollapseDifference() && lastWidthDifference < difference) {
            Platform.runLater(() -> collapsedProperty().setValue(false));
        }
        lastWidthDifference = difference;
    }

    /**
     * Widening beyond the minimum must exceed this margin before the window expands again: 100 for
     * LIGHT, 0 otherwise.
     */
    private double getCollapseDifference() {
        if (getTheme() == Theme.LIGHT) {
            return 100D;
        }
        return 0D;
    }

    @Override
    public void collapse() {
        collapse(null);
    }

    @Override
    public void collapse(Runnable onCollapse) {
        // This toggles the flag rather than setting it. Property listeners fire synchronously on
        // the change, so the callback runs after the minimum sizes are already recomputed.
        Platform.runLater(() -> {
            collapsedProperty().setValue(!isCollapsed());
            if (onCollapse != null) {
                onCollapse.run();
            }
        });
    }

    /**
     * Writes into the existing properties instead of replacing them, so bound window limits pick
     * up the new values.
     */
    private void recompute() {
        minWidthProperty().setValue(computeMinWidth());
        minHeightProperty().setValue(computeMinHeight());
    }

    private double computeMinHeight() {
        double minHeight = DARK_MIN_HEIGHT;
        if (getTheme() == Theme.LIGHT) {
            minHeight = isCollapsed() ? LIGHT_COLLAPSED_MIN_HEIGHT : LIGHT_MIN_HEIGHT;
        }
        return minHeight;
    }

    @Override
    synchronized public void addListener(ChangeThemeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public Theme getTheme() {
        return Theme.LIGHT;
    }

    /**
     * An unknown or null name makes Theme.valueOf throw, and the catch falls back to LIGHT.
     */
    private Theme getDefaultTheme() {
        try {
            return Theme.valueOf(defaultTheme);
        } catch (Throwable e) {
            return Theme.LIGHT;
        }
    }

    @Override
    public void setTheme(Theme theme) {
        // A null theme is not saved, but the sizes are still recomputed and listeners are still
        // notified. Listeners receive the value of getTheme rather than the argument.
        if (theme != null) {
            settingService.setSetting("theme", theme.toString());
        }
        recompute();
        for (ChangeThemeListener listener : listeners) {
            listener.change(getTheme());
        }
    }

    @Override
    public void switchTheme() {
        // Switching depends on app.theme.switchable; when that is false, the call does nothing.
        if (isSwitchable()) {
            if (getTheme() == Theme.DARK) {
                setTheme(Theme.LIGHT);
            } else {
                setTheme(Theme.DARK);
            }
        }
    }


    @Override
    public boolean isSwitchable() {
        return isSwitchable;
    }

    @Override
    public String getPath() {
        // The lower-case theme name, for example "light", names the resource folder that
        // getResource looks in.
        return getTheme().toString().toLowerCase();
    }

    @Override
    public URL getResource(String name) {
        // Example: the name "style.css" is looked up first as "light/style.css" relative to this
        // class's package, then as "style.css" itself. The result is null if neither exists.
        URL resource = getClass().getResource(getPath() + "/" + name);
        if (resource == null) {
            resource = getClass().getResource(name);
        }
        return resource;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        LOGGER.info("Current theme: " + getTheme());

        // Load fonts
        List<Font> fonts = new ArrayList<>();
        // The fonts are loaded at size 1 only to register their families. Font.loadFont returns
        // null if a file cannot be read, in which case "null" is logged.
        fonts.add(Font.loadFont(getClass().getResourceAsStream("fonts/OpenSans-Semibold.ttf"), 1));
        fonts.add(Font.loadFont(getClass().getResourceAsStream("fonts/OpenSans-Regular.ttf"), 1));
        fonts.add(Font.loadFont(getClass().getResourceAsStream("fonts/OpenSans-Bold.ttf"), 1));
        fonts.forEach(f -> LOGGER.info("Loaded font: " + f));

        // Registered here because the settings service has to be injected before the collapsed
        // property can be reached.
        collapsedProperty().addListener((observable, oldValue, newValue) -> recompute());
    }
}
