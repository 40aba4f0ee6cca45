package com.ralrino.config;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.log4j.Logger;

/**
 * Makes the scheduler's threads and logs what a task throws instead of losing it.
 */
public class ThrowableThreadFactory implements ThreadFactory {

    private static final Logger LOGGER = Logger.getLogger(ThrowableThreadFactory.class);

    private final ThreadFactory factory = Executors.defaultThreadFactory();

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = factory.newThread(runnable);
        thread.setUncaughtExceptionHandler((t, e) -> LOGGER.error(e.getMessage(), e));
        return thread;
    }
}
