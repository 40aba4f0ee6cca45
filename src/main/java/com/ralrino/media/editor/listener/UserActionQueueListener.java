/*
 * Callback contract for reacting when a UserAction is added to or removed from a queue.
 */
package com.ralrino.media.editor.listener;

import com.ralrino.media.editor.tool.UserAction;

public interface UserActionQueueListener {
    public void onActionAdded(UserAction ua);
    public void onActionRemoved(UserAction ua);
}
