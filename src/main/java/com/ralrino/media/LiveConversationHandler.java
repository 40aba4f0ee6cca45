/*
 * Identifies a conversation window either by a numeric window id or by a native window handle,
 * together with a conversation type, an optional parent handler and a priority. equals and before
 * look at the id first and use the handle only when an id is unset, so one of the two must be set
 * for matching or ordering to work; clear resets to the empty state that isEmpty reports.
 */
package com.ralrino.media;

import com.ralrino.conversation.ConversationType;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.util.Objects;

/**
 * Handle of window conversation
 */
public class LiveConversationHandler {
    private int windowId;
    private WinDef.HWND hwnd;
    private ConversationType type;
    private LiveConversationHandler parent;
    private int priority;

    public WinDef.HWND getHwnd() {
        return hwnd;
    }

    public void setHwnd(WinDef.HWND hwnd) {
        this.hwnd = hwnd;
    }

    public ConversationType getType() {
        return type;
    }

    public void setType(ConversationType type) {
        this.type = type;
    }

    public int getWindowId() {
        return windowId;
    }

    public void setWindowId(int windowId) {
        this.windowId = windowId;
    }

    /**
     * Starts empty: no handle, id 0 and type ALL.
     */
    public LiveConversationHandler() {
        clear();
    }

    /**
     * @param hwnd       Window handle
     * @param conversationType Recording type
     */
    public LiveConversationHandler(WinDef.HWND hwnd, ConversationType conversationType) {
        // The null can only match the parent overload, so this ends with no parent and priority 0.
        this(hwnd, conversationType, null);
    }

    /**
     * @param windowId Window UID
     */
    public LiveConversationHandler(int windowId, ConversationType conversationType) {
        // Leaves the handle and parent null and the priority 0.
        setWindowId(windowId);
        setType(conversationType);
    }

    /**
     * @param hwnd     Window handle
     * @param conversationType Recording type
     * @param priority Record priority;
     */
    public LiveConversationHandler(WinDef.HWND hwnd, ConversationType conversationType, int priority) {
        this(hwnd, conversationType, null, priority);
    }

    public LiveConversationHandler(WinDef.HWND hwnd, ConversationType conversationType, LiveConversationHandler parent) {
        this(hwnd, conversationType, parent, 0);
    }

    public LiveConversationHandler(WinDef.HWND hwnd, ConversationType conversationType, LiveConversationHandler parent, int priority) {
        setHwnd(hwnd);
        setType(conversationType);
        setParent(parent);
        setPriority(priority);
    }

    public boolean isEmpty(){
        return getHwnd()==null && getWindowId()==0;
    }

    /**
     * Orders by window id when both ids are nonzero, e.g. id 3 before id 7 gives true; otherwise,
     * when both have handles, by their native pointer values; with a null argument or in any other
     * case it returns false.
     */
    public boolean before(LiveConversationHandler liveConversationHandler){
        if (liveConversationHandler!=null){
            if (liveConversationHandler.getWindowId()!=0 && getWindowId()!=0){
                return getWindowId()<liveConversationHandler.getWindowId();
            }else if(getHwnd()!=null && liveConversationHandler.getHwnd()!=null){
                return Pointer.nativeValue(getHwnd().getPointer())< Pointer.nativeValue(liveConversationHandler.getHwnd().getPointer());
            }

        }

        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LiveConversationHandler) {
            LiveConversationHandler handler = (LiveConversationHandler) obj;
            // Handlers of different types never match; with the same type, a nonzero id must equal
            // the other id, otherwise a non-null handle must equal the other handle, and a handler
            // with neither set equals only itself.
            if (getType() == handler.getType()) {
                if (getWindowId() != 0) {
                    return getWindowId() == handler.getWindowId();
                } else if (getHwnd() != null) {
                    return getHwnd().equals(handler.getHwnd());
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Uses only the type, which equals requires to match, so equal handlers hash alike.
        return Objects.hashCode(getType());
    }

    public void clear() {
        setHwnd(null);
        setWindowId(0);
        setType(ConversationType.ALL);
    }

    public LiveConversationHandler getParent() {
        return parent;
    }

    public void setParent(LiveConversationHandler parent) {
        this.parent = parent;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
