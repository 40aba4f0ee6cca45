/*
 * Restores a JavaFX stage's geometry from settings and keeps the settings in step with the window.
 * positionWindow reads position, size and maximize state from settingService; savePositionWindow
 * and saveSizeWindow copy a stage's current geometry into one shared WindowDto. A task scheduled
 * at startup calls save every second, writing that DTO to settings only when it differs from the
 * last written copy. When the screen list changes, every stage registered through positionWindow
 * is saved and positioned again. Those three methods synchronize on the service, since the DTO is
 * written by callers and read by the task.
 */
package com.ralrino.service;

import com.ralrino.SystemOS;
import com.ralrino.tools.StageUtil;
import com.ralrino.ui.ThemeResolver;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScreenServiceImpl implements ScreenService, InitializingBean {
    @Autowired
    protected SettingService settingService;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    private ThemeResolver themeResolver;

    private static final Logger LOGGER = Logger.getLogger(ScreenServiceImpl.class);

    /**
     * Stages passed to positionWindow with changeAfterScreens true; the screen listener
     * repositions each of them.
     */
    private Set<Stage> stages = new HashSet<>();

    /**
     * Creates the DTO on first use, so it never returns null.
     */
    public WindowDto getWindow() {
        if (window == null) {
            window = new WindowDto();
        }
        return window;
    }

    public void setWindow(WindowDto window) {
        this.window = window;
    }

    public WindowDto getLastWindow() {
        return lastWindow;
    }

    public void setLastWindow(WindowDto lastWindow) {
        this.lastWindow = lastWindow;
    }

    /**
     * window holds the latest observed geometry; lastWindow is a copy of what save last wrote to
     * settings and serves for change detection.
     */
    private WindowDto window;
    private WindowDto lastWindow;

    @Override
    public void positionWindow(Stage positionedWindow, boolean changeAfterScreens) {
        double width = settingService.getWidth();
        double height = settingService.getHeight();
        double posX = settingService.getPositionX();
        double posY = settingService.getPositionY();

        positionedWindow.setX(posX);
        positionedWindow.setY(posY);
        // Registers the stage for repositioning on screen changes, or removes it when the flag is
        // false.
        if (changeAfterScreens){
            stages.add(positionedWindow);
        } else {
            stages.remove(positionedWindow);
        }
        if (settingService.isMaximize()) {
            positionedWindow.setX(posX);
            positionedWindow.setY(posY);
            // Maximizing happens only on Windows, or on macOS when the saved X is 0; e.g. a macOS
            // stage saved at X 100 keeps its position but is not maximized.
            if ((SystemOS.isMac() && posX == 0) || SystemOS.isWindows() ) positionedWindow.setMaximized(settingService.isMaximize());
        } else {
            // The saved size only checks that the rectangle fits on an available screen and
            // centers the stage otherwise; it is not applied to the stage here.
            if (StageUtil.isScreenCoordinatesAvailable(posX, posY, width, height)) {
                positionedWindow.setX(posX);
                positionedWindow.setY(posY);
            } else {
                StageUtil.centerWindowOnScreen(width, height, positionedWindow);
            }
        }
    }

    @Override
    public void centerWindowOnScreen(Stage positionedWindow) {
        StageUtil.centerWindowOnScreen(positionedWindow.getWidth(), positionedWindow.getHeight(), positionedWindow);
    }

    @Override
    public synchronized void savePositionWindow(Stage positionedWindow) {
        if (getWindow() == null) setWindow(new WindowDto());

        getWindow().x = positionedWindow.getX();
        getWindow().y = positionedWindow.getY();
        getWindow().isMaximized = positionedWindow.isMaximized();
        getWindow().isFullscreen = positionedWindow.isFullScreen();
        getWindow().stage = positionedWindow;
    }

    @Override
    public synchronized void saveSizeWindow(Stage positionedWindow) {
        if (getWindow() == null) {
            setWindow(new WindowDto());
        }
        // While maximized the size is left untouched, except on macOS, so the stored size stays
        // the one from before maximizing.
        if (!positionedWindow.isMaximized() || SystemOS.isMac()) {
            getWindow().width = positionedWindow.getWidth();
            getWindow().height = positionedWindow.getHeight();
        }
        getWindow().isMaximized = positionedWindow.isMaximized();
        getWindow().isFullscreen = positionedWindow.isFullScreen();
        getWindow().stage = positionedWindow;
        themeResolver.computeMinSize(positionedWindow.getWidth(), positionedWindow.getHeight());
    }

    private synchronized void save() {
        final WindowDto window = getWindow();
        // Writes only when the state differs from the last written copy; a new copy is stored
        // because window keeps changing after this.
        if (window != null && window.hasSize() && !window.equals(getLastWindow())) {
            LOGGER.info("Window state: " + window);
            setLastWindow(new WindowDto(window));
            settingService.setPositionX(window.x);
            settingService.setPositionY(window.y);
            settingService.setWidth(window.width);
            settingService.setHeight(window.height);
            settingService.setMaximize(window.isMaximized);
            if (window.isFullscreen && window.stage != null && SystemOS.isMac()) {
                // On macOS, move the full screen window to the origin and fit it to the primary screen
                Platform.runLater(() -> {
                    // Runs on the JavaFX application thread via runLater, since save itself runs
                    // on the executor's thread.
                    final Screen screen = Screen.getPrimary();
                    LOGGER.debug("Move window to start position");
                    window.stage.setX(0);
                    window.stage.setY(0);
                    if (screen != null && screen.getBounds() != null) {
                        LOGGER.debug("Adjust window to screen bounds: " + screen.getBounds());
                        window.stage.setWidth(screen.getBounds().getWidth());
                        window.stage.setHeight(screen.getBounds().getHeight());
                    }
                });
            }
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // On any change to the screen list, each registered stage is saved and positioned again,
        // staying registered.
        Screen.getScreens().addListener((ListChangeListener<Screen>) c -> {
            LOGGER.info("Changed screens: " + StringUtils.join(Screen.getScreens(), " "));
            stages.forEach(stage -> {
                savePositionWindow(stage);
                positionWindow(stage, true);
            });
        });
        // save runs first one second after startup and then every second on the injected executor.
        taskExecutor.scheduleAtFixedRate(this::save, 1, 1, TimeUnit.SECONDS);
    }
}
