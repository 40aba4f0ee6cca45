/*
 * Finds windows by running xwininfo over the root window tree and reading each matching line into
 * a handler, title, class and absolute screen rectangle. It raises or lowers a window through Xlib
 * on the default display. Listing and restacking share no state; restacking needs only the window
 * id held by the handler.
 */
package com.ralrino.record.window;

import com.ralrino.media.LiveConversationHandler;
import com.sun.jna.Native;
import com.sun.jna.platform.unix.X11;

import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Lists the windows of the X display with the xwininfo util, and raises or lowers them through Xlib.
 */
public class MacWindowFinder extends WindowFinder {

    private static final Logger LOGGER = Logger.getLogger(MacWindowFinder.class);

    /**
     * Prints every window under the root, one per line, with the geometry the pattern below reads.
     */
    public static final String[] LIST_UTIL = {"xwininfo", "-root", "-tree"};

    /**
     * A line of the window tree: id "title": ("name" "class")  WxH+x+y  +absoluteX+absoluteY
     */
    private static final Pattern WINDOW_LINE =
            Pattern.compile("\\s*0x(\\p{XDigit}+) \"(.*)\": \\(\"(.*)\" \"(.*)\"\\)\\s+(\\d+)x(\\d+)\\+-?\\d+\\+-?\\d+\\s+\\+(-?\\d+)\\+(-?\\d+).*");

    /**
     * Adds the two restacking calls to the JNA X11 binding, which is loaded from the X11 native
     * library.
     */
    private interface Xlib extends X11 {
        Xlib INSTANCE = Native.load("X11", Xlib.class);

        int XRaiseWindow(Display display, Window window);

        int XLowerWindow(Display display, Window window);
    }

    @Override
    protected List<Window> getWindows() throws IOException {
        List<Window> windows = new ArrayList<>();
        // If xwininfo can't be started, exec throws and the IOException reaches the base class,
        // which logs it and uses an empty list.
        Process process = Runtime.getRuntime().exec(LIST_UTIL);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            for (String line; (line = reader.readLine()) != null; ) {
                Matcher matcher = WINDOW_LINE.matcher(line);
                // Lines in any other shape are skipped. For 0x1e00003 "Notes": ("notes" "Notes")
                // 800x600+0+0  +100+50, the id is parsed as hex, giving 31457283, and the class is
                // "Notes". The area is Rectangle(100, 50, 800, 600): the absolute position comes
                // first, then the size, and the relative offset is ignored.
                if (matcher.matches()) {
                    windows.add(new Window(
                            new LiveConversationHandler(Integer.parseInt(matcher.group(1), 16), null),
                            matcher.group(2), matcher.group(4),
                            new Rectangle(Integer.parseInt(matcher.group(7)), Integer.parseInt(matcher.group(8)),
                                    Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)))));
                }
            }
        }
        return windows;
    }

    @Override
    public void moveToTop(LiveConversationHandler handler) {
        restack(handler, true);
    }

    @Override
    public void moveToBack(LiveConversationHandler handler) {
        restack(handler, false);
    }

    private void restack(LiveConversationHandler handler, boolean top) {
        // A null or empty handler has no window to move, so nothing is done.
        if (handler == null || handler.isEmpty()) {
            return;
        }
        try {
            // A null name opens the display Xlib takes from the environment; when none opens, the
            // window stays where it is.
            X11.Display display = Xlib.INSTANCE.XOpenDisplay(null);
            if (display == null) {
                return;
            }
            X11.Window window = new X11.Window(handler.getWindowId());
            if (top) {
                Xlib.INSTANCE.XRaiseWindow(display, window);
            } else {
                Xlib.INSTANCE.XLowerWindow(display, window);
            }
            Xlib.INSTANCE.XCloseDisplay(display);
        } catch (Throwable e) {
            LOGGER.error("Can't restack window " + handler.getWindowId(), e);
        }
    }
}
