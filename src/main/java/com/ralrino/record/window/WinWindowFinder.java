/*
 * Lists the visible top-level windows through User32 as handlers with title, class and screen
 * rectangle, in the order the base class expects. It moves a window into the always-on-top band of
 * the window stack and takes it out again. Each call works from the window handle alone.
 */
package com.ralrino.record.window;

import com.ralrino.media.LiveConversationHandler;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the visible top-level windows through User32, and keeps a window above the others or lets it go.
 */
public class WinWindowFinder extends WindowFinder {

    private static final WinDef.HWND HWND_TOPMOST = new WinDef.HWND(new Pointer(-1));
    private static final WinDef.HWND HWND_NOTOPMOST = new WinDef.HWND(new Pointer(-2));
    private static final int SWP_NOSIZE = 0x0001;
    private static final int SWP_NOMOVE = 0x0002;

    @Override
    protected List<Window> getWindows() {
        List<Window> windows = new ArrayList<>();
        // The callback returns true so that enumeration goes on over every top-level window;
        // invisible ones are skipped.
        User32.INSTANCE.EnumWindows((hwnd, data) -> {
            if (User32.INSTANCE.IsWindowVisible(hwnd)) {
                // Text longer than these buffers is cut to fit; Native.toString stops at the first
                // null character.
                char[] title = new char[512];
                char[] className = new char[256];
                User32.INSTANCE.GetWindowText(hwnd, title, title.length);
                User32.INSTANCE.GetClassName(hwnd, className, className.length);
                WinDef.RECT rect = new WinDef.RECT();
                User32.INSTANCE.GetWindowRect(hwnd, rect);
                // Inserting at the front reverses the enumeration order, because the base class
                // reads the list with the topmost window last and keeps the last match.
                windows.add(0, new Window(new LiveConversationHandler(hwnd, null),
                        Native.toString(title), Native.toString(className), rect.toRectangle()));
            }
            return true;
        }, null);
        return windows;
    }

    @Override
    public void moveToTop(LiveConversationHandler handler) {
        if (handler != null && handler.getHwnd() != null) {
            // HWND_TOPMOST places the window in the always-on-top band. SWP_NOMOVE and SWP_NOSIZE
            // make the zero position and size be ignored.
            User32.INSTANCE.SetWindowPos(handler.getHwnd(), HWND_TOPMOST, 0, 0, 0, 0, SWP_NOMOVE | SWP_NOSIZE);
        }
    }

    @Override
    public void moveToBack(LiveConversationHandler handler) {
        if (handler != null && handler.getHwnd() != null) {
            // HWND_NOTOPMOST only takes the window out of the always-on-top band; it is not sent
            // to the bottom of the stack.
            User32.INSTANCE.SetWindowPos(handler.getHwnd(), HWND_NOTOPMOST, 0, 0, 0, 0, SWP_NOMOVE | SWP_NOSIZE);
        }
    }
}
