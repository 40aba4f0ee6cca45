package com.ralrino.record.window;

import com.ralrino.conversation.ConversationType;
import com.ralrino.media.LiveConversationHandler;
import com.ralrino.service.SettingService;

import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Finds the window of each conversation type among the open windows: the first window whose title holds one of the
 * record window names of the type, or whose class is one of its record window classes. Run on a schedule.
 */
public abstract class WindowFinder implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(WindowFinder.class);

    @Autowired
    protected SettingService settingService;

    private final Map<ConversationType, Window> conversations = new ConcurrentHashMap<>();

    /**
     * An open window
     */
    protected static class Window {
        private final LiveConversationHandler handler;
        private final String title;
        private final String className;
        private final Rectangle area;

        public Window(LiveConversationHandler handler, String title, String className, Rectangle area) {
            this.handler = handler;
            this.title = title;
            this.className = className;
            this.area = area;
        }
    }

    /**
     * @return the open windows, topmost last
     */
    protected abstract List<Window> getWindows() throws Exception;

    public abstract void moveToTop(LiveConversationHandler handler);

    public abstract void moveToBack(LiveConversationHandler handler);

    @Override
    public synchronized void run() {
        List<Window> windows = null;
        for (ConversationType type : ConversationType.values()) {
            List<String> names = settingService.getRecordWindowNames(type);
            List<String> classes = settingService.getRecordWindowClasses(type);
            Window found = null;
            if (type != ConversationType.ALL && !(names.isEmpty() && classes.isEmpty())) {
                if (windows == null) {
                    try {
                        windows = getWindows();
                    } catch (Exception e) {
                        LOGGER.error("Can't list the windows", e);
                        windows = Collections.emptyList();
                    }
                }
                for (Window window : windows) {
                    if (names.stream().anyMatch(name -> StringUtils.contains(window.title, name))
                            || classes.contains(window.className)) {
                        found = window;
                    }
                }
            }
            if (found == null) {
                conversations.remove(type);
            } else {
                found.handler.setType(type);
                conversations.put(type, found);
            }
        }
    }

    /**
     * @return the window of the conversation, empty when there is none
     */
    public LiveConversationHandler getConversation(ConversationType type) {
        Window window = type == null ? null : conversations.get(type);
        return window == null ? new LiveConversationHandler() : window.handler;
    }

    /**
     * @return the screen area of the conversation window, or null when the whole screen is recorded
     */
    public Rectangle getConversationArea(ConversationType type) {
        Window window = type == null ? null : conversations.get(type);
        return window == null ? null : new Rectangle(window.area);
    }
}
