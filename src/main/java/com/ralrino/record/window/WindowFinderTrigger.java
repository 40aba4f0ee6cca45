package com.ralrino.record.window;

import java.util.Date;

import org.springframework.scheduling.Trigger;
import org.springframework.scheduling.TriggerContext;

/**
 * Runs a task at once, then a period after each run has completed
 */
public class WindowFinderTrigger implements Trigger {

    public static final long PERIOD = 1000;

    @Override
    public Date nextExecutionTime(TriggerContext triggerContext) {
        Date lastCompletion = triggerContext.lastCompletionTime();
        return lastCompletion == null ? new Date() : new Date(lastCompletion.getTime() + PERIOD);
    }
}
