/*
 * Collects timing samples in four shared queues and times named intervals. Callers add samples to
 * the queues returned by the getters. Each getter first drops the oldest entries until at most
 * MAX_SIZE remain, and each average goes through its getter, so it sees a trimmed queue. start and
 * stop pair by id: stop logs the elapsed milliseconds and discards the watch.
 */
package com.ralrino.tools;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.log4j.Logger;

public class Statistics {

    public static final String APPLICATION_START = "Application start";
    public static final String SPRING_INIT = "Spring init";
    public static final String UI_INIT = "UI init";
    /**
     * The trailing space separates the label from the host name appended to it to form a watch id.
     */
    public static final String REACHABLE_CHECK = "Check host ";
    /**
     * Trimming happens only when a getter is called, so a queue can grow past this between calls.
     */
    public static final int MAX_SIZE = 10000;

    private static Queue<Long> make = new ConcurrentLinkedQueue<>();
    private static Queue<Long> fps = new ConcurrentLinkedQueue<>();
    private static Queue<Long> convert = new ConcurrentLinkedQueue<>();
    private static Queue<Long> save = new ConcurrentLinkedQueue<>();
    private static Map<String, StopWatch> watches = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(Statistics.class);

    public static Queue<Long> getMake() {
        while (make.size() > MAX_SIZE) {
            make.poll();
        }
        return make;
    }

    public static Queue<Long> getFps() {
        while (fps.size() > MAX_SIZE) {
            fps.poll();
        }
        return fps;
    }

    public static Queue<Long> getConvert() {
        while (convert.size() > MAX_SIZE) {
            convert.poll();
        }
        return convert;
    }

    public static Queue<Long> getSave() {
        while (save.size() > MAX_SIZE) {
            save.poll();
        }
        return save;
    }

    public static double getAverageMake() {
        return average(getMake());
    }

    public static double getAverageFps() {
        return average(getFps());
    }

    public static double getAverageConvert() {
        return average(getConvert());
    }

    public static double getAverageSave() {
        return average(getSave());
    }

    private static double average(Queue<Long> queue) {
        long sum = 0;
        for (long number : queue) {
            sum += number;
        }
        // An empty queue gives 0 instead of dividing by zero; example 10, 20, 30 sums to 60 and
        // averages 20.0.
        return queue.isEmpty() ? 0 : (double) sum / queue.size();
    }

    public static void start(String id) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();
        // Starting an id that is already running replaces its watch, so the earlier start time is
        // lost.
        watches.put(id, stopWatch);
    }

    public static void stop(String id) {
        // stop for an id that was never started, or was already stopped, does nothing.
        if (watches.containsKey(id)) {
            // getTime on a running watch gives the time elapsed so far; the watch is dropped
            // without being stopped.
            LOGGER.info(id + ": " + watches.get(id).getTime() + " ms");
            watches.remove(id);
        }
    }
}
