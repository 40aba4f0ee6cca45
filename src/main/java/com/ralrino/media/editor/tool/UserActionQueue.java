/*
 * Keeps timed edit actions in a linked list. When an action of the same type is added over
 * existing ones, it replaces them, and the parts of the old actions outside the overlap are kept
 * as clones. It shifts or drops actions when spans of the timeline are deleted. Listeners hear of
 * each added action and of removals made through removeAction. getActions sorts the list in place
 * and returns it live.
 */
package com.ralrino.media.editor.tool;

import com.ralrino.FileHelper;
import com.ralrino.media.editor.listener.UserActionQueueListener;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class UserActionQueue {
    private LinkedList<UserAction> actions;
    private List<UserActionQueueListener> listeners = new ArrayList<>();

    public UserActionQueue() {
        this.actions = new LinkedList<>();
    }

    /**
     * For example, when existing 0-10 is overlapped by new 4-6 of the same type, and 0-10 is split
     * at an intersection of 4-6, the queue ends with 4-6 plus clones covering 0-4 and 6-10.
     */
    public void addUserAction(UserAction action) {
        if (action.getDuration() <= 0) {
            return;
        }
        ArrayList<UserAction> actionsToRemove = new ArrayList<>();
        ArrayList<UserAction> actionsToAdd = new ArrayList<>();

        actionsToAdd.add(action);
        for (UserAction existingAction : getActionsByType(action.getType())) {
            if (existingAction.isIntersectWith(action)) {
                actionsToRemove.add(existingAction);
                // An overlapped action is split only when isFullyIncluded reports false; otherwise
                // it is just removed.
                if (!existingAction.isFullyIncluded(action)) {
                    TimeRange intersection = existingAction.getIntersection(action);
                    List<TimeRange> resultTimeRanges = spliceTimeRange(existingAction.getTimeRange(), intersection);
                    for (TimeRange range : resultTimeRanges) {
                        try {
                            UserAction cloned = existingAction.cloneOperation();
                            cloned.setStartTime(range.getStartTime());
                            cloned.setEndTime(range.getEndTime());
                            actionsToAdd.add(cloned);
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Listeners are told only about the new action. The replaced actions are removed directly,
        // not through removeAction, so no removal event fires for them.
        actions.addAll(actionsToAdd);
        onActionAdded(action);

        for (UserAction remove : actionsToRemove) {
            actions.remove(remove);
        }
    }

    /**
     * Shifts each action by the lengths of the deleted spans that precede it or overlap it. An
     * action covered entirely by a span is removed through removeAction.
     */
    public void adjustActionTimestamps(List<TimeRange> deletedParts) {
        // Iterates a copy because removeAction changes the live list.
        for (UserAction action : new ArrayList<>(actions)) {
            boolean shouldBeDeleted = false;
            Long startCorrection = 0L;
            Long endCorrection = 0L;
            for (TimeRange cutPart : deletedParts) {
                boolean isFinishedAfterCutPartStart = cutPart.getStartTime() < action.getEndTime();
                boolean isStartedAfterCutPartEnd = action.getStartTime() >= cutPart.getEndTime();
                boolean isIncludeEndTime = action.isIncludeTimeStamp(cutPart.getEndTime())
                        && !action.isIncludeTimeStamp(cutPart.getStartTime());
                boolean isIncludeStartTime = action.isIncludeTimeStamp(cutPart.getStartTime())
                        && !action.isIncludeTimeStamp(cutPart.getEndTime());
                // A cut that starts at or after the action's end changes nothing.
                if (!isFinishedAfterCutPartStart) {
                } else if (cutPart.isFullyInclude(action.getTimeRange())) {
                    shouldBeDeleted = true;
                    break;
                } else if (isStartedAfterCutPartEnd) {
                    startCorrection -= cutPart.getDuration();
                    endCorrection -= cutPart.getDuration();
                } else if (action.getTimeRange().isFullyInclude(cutPart)) {
                    endCorrection -= cutPart.getDuration();
                } else if (isIncludeStartTime) {
                    endCorrection -= (action.getEndTime() - cutPart.getStartTime());
                } else if (isIncludeEndTime) {
                    startCorrection -= (action.getStartTime() - cutPart.getStartTime());
                    endCorrection -= cutPart.getDuration();
                }
            }
            if (shouldBeDeleted) {
                removeAction(action);
            } else {
                // Corrections are summed over all cuts, and each one is measured against the
                // action's times before this call.
                action.setStartTime(action.getStartTime() + startCorrection);
                action.setEndTime(action.getEndTime() + endCorrection);
            }
        }
    }

    /**
     * Sorts by start time in place and returns the internal list, not a copy.
     */
    public List<UserAction> getActions() {
        actions.sort((o1, o2) -> Long.compare(o1.getStartTime(), o2.getStartTime()));
        return actions;
    }

    public List<UserAction> getActionsByType(String type) {
        return getActions().stream()
                .filter(action -> action.getType().equals(type))
                .collect(Collectors.toList());
    }

    /**
     * Removes the head without notifying listeners. The head is the earliest action only if
     * getActions has sorted the list since the last add.
     */
    public UserAction pullAction() {
        return actions.pollFirst();
    }

    /**
     * Deletes the image files of image-overlay actions, then swaps in an empty list without
     * notifying listeners.
     */
    public void clear() {
        for (UserAction action : actions) {
            if (action instanceof ImageOverlayAction) {
                FileHelper.tryDelete(new File(((ImageOverlayAction) action).getImagePath()));
            }
        }
        actions = new LinkedList<>();
    }

    /**
     * Returns the parts of the source range left and right of the removed range. For example, 0-10
     * minus 4-6 gives 0-4 and 6-10. When the source does not fully include the removed range, the
     * result is empty.
     */
    private List<TimeRange> spliceTimeRange(TimeRange sourceTimeRange, TimeRange removedTimeRange) {
        if (!sourceTimeRange.isFullyInclude(removedTimeRange)) {
            return new ArrayList<>();
        }
        ArrayList<TimeRange> result = new ArrayList<>();
        if (sourceTimeRange.getStartTime() < removedTimeRange.getStartTime()) {
            result.add(new TimeRange(sourceTimeRange.getStartTime(), removedTimeRange.getStartTime()));
        }
        if (sourceTimeRange.getEndTime() > removedTimeRange.getEndTime()) {
            result.add(new TimeRange(removedTimeRange.getEndTime(),  sourceTimeRange.getEndTime()));
        }

        return result;
    }

    /**
     * Returns a new list in current list order, unsorted.
     */
    public List<UserAction> getActionsByTimestamp(Long ts) {
        return actions.stream()
                .filter(action -> action.isIncludeTimeStamp(ts))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    public void removeAction(UserAction action) {
        actions.remove(action);
        onActionRemoved(action);
    }

    public void addListener(UserActionQueueListener listener) {
        listeners.add(listener);
    }

    private void onActionAdded(UserAction action) {
        for (UserActionQueueListener listener : listeners) {
            listener.onActionAdded(action);
        }
    }

    private void onActionRemoved(UserAction action) {
        for (UserActionQueueListener listener : listeners) {
            listener.onActionRemoved(action);
        }
    }
}
