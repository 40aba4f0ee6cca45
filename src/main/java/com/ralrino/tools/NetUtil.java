/*
 * Answers two questions about the network: whether a named process holds UDP sockets, and whether
 * the internet is reachable. Each constructed instance starts a one-thread scheduler that every 5
 * seconds refills the shared processes list from tasklist on Windows or ps -A elsewhere. PID
 * lookups read only that list, so they return null until the first refresh has filled it. UDP
 * results are cached per process name for a timeout in milliseconds. Internet reachability probes
 * the hosts in order and keeps the outcome in a static flag.
 */
package com.ralrino.tools;

import com.ralrino.SystemOS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NetUtil {
    private static final Logger LOGGER = Logger.getLogger(NetUtil.class);
    /**
     * Default age in milliseconds below which a cached UDP result is reused.
     */
    private static final int TIMEOUT = 1000;
    /**
     * results and dates are keyed by process name and are touched only inside the synchronized
     * static hasUdpConnection, which locks NetUtil.class.
     */
    private static final Map<String, Boolean> results = new HashMap<>();
    private static final Map<String, Long> dates = new HashMap<>();
    /**
     * Last outcome of hasInternetConnection; only a true value is ever served as a cached answer.
     */
    private static boolean hasInternetConnection = false;
    /**
     * Every lookup iterates while holding this list's own lock, the same lock the refresh holds
     * while clearing and refilling it, so a lookup never sees a half-filled list.
     */
    private static final List<String> processes = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> hosts = Arrays.asList("www.google.com", "www.vendor.example");

    /**
     * The first refresh runs with zero delay, then repeats every 5 seconds on this instance's own
     * scheduler thread.
     */
    public NetUtil() {
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        scheduler.scheduleAtFixedRate(this::fetchPids, 0, 5, TimeUnit.SECONDS);
    }

    public synchronized static boolean hasUdpConnection(String processName) throws IOException {
        return hasUdpConnection(processName, TIMEOUT);
    }

    public synchronized static boolean hasUdpConnection(String processName, int timeout) throws IOException {
        // A cached result is reused only if both maps hold the name and it is younger than
        // timeout. Example: with 1000 ms, a check made 400 ms ago is reused and one made 1200 ms
        // ago is redone. False results are cached too.
        if (results.containsKey(processName) && dates.containsKey(processName) && System.currentTimeMillis() - dates.get(processName) < timeout) {
            return results.get(processName);
        }
        boolean result = SystemOS.isWindows() ? hasUdpConnectionWin(processName) : hasUdpConnectionMac(processName);
        results.put(processName, result);
        dates.put(processName, System.currentTimeMillis());
        return result;
    }

    public static boolean hasPid(String processName) {
        return getPid(processName) != null;
    }

    public static boolean hasInternetConnection() {
        return hasInternetConnection(false);
    }

    public static boolean hasInternetConnection(boolean useCachedConnection) {
        // A cached false is never returned; a false state always probes the hosts again.
        if (useCachedConnection && hasInternetConnection) {
            LOGGER.info("Return cached state");
            return hasInternetConnection;
        }
        for (String host : hosts) {
            // Each host's result overwrites the flag, so it ends false only when every host
            // failed.
            hasInternetConnection = isReachable(host);
            if (hasInternetConnection) {
                LOGGER.info("Host " + host + " is reachable");
                break;
            }
        }
        return hasInternetConnection;
    }

    public static boolean isReachable(String host) {
        boolean isReachable = false;
        Statistics.start(Statistics.REACHABLE_CHECK + host);
        try {
            isReachable = InetAddress.getByName(host).isReachable(2000);
        } catch (IOException e) {
            LOGGER.info("Can't check " + host + " with inet address");
        }
        if (!isReachable) {
            try {
                // Throwable is caught, so any failure, including an unknown host, just moves on to
                // the next probe.
                new URL("https://" + host).openConnection().getContent();
                isReachable = true;
            } catch (Throwable e) {
                LOGGER.info(host + " is not reachable with HTTPS protocol");
            }
        }
        if (!isReachable) {
            try {
                new URL("http://" + host).openConnection().getContent();
                isReachable = true;
            } catch (Throwable e) {
                LOGGER.info(host + " is not reachable with HTTP protocol");
            }
        }
        Statistics.stop(Statistics.REACHABLE_CHECK + host);
        return isReachable;
    }

    /**
     * Reads netstat -ao output, whose last column is the owning PID. A line matches when its last
     * space-separated token equals the PID; when no PID is known, the output is not read and false
     * is returned.
     */
    private static boolean hasUdpConnectionWin(String processName) throws IOException {
        String pid = getPid(processName);
        Process pr = Runtime.getRuntime().exec("netstat -ao -p UDP");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
            String line;
            if (pid != null) {
                while ((line = reader.readLine()) != null) {
                    if (pid.equals(StringUtils.substringAfterLast(line.trim(), " "))) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            pr.destroy();
        }
    }

    private static boolean hasUdpConnectionMac(String processName) throws IOException {
        Process pr = Runtime.getRuntime().exec("lsof -i");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(pr.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Matching is by substring on the whole lsof line; lines containing "*:*" are
                // skipped.
                if (line.contains(processName) && line.contains("UDP") && !line.contains("*:*")) {
                    return true;
                }
            }
            return false;
        } finally {
            pr.destroy();
        }
    }

    private static String getPidWin(String processName) {
        synchronized (processes) {
            for (String process : processes) {
                if (process.contains(processName)) {
                    // tasklist lines carry the PID as the second whitespace token, e.g. "app.exe
                    // 4321 Console 1 10,000 K" gives "4321"; the first line containing the name
                    // wins.
                    return StringUtils.split(process)[1];
                }
            }
        }
        return null;
    }

    private static String getPidMac(String processName) {
        synchronized (processes) {
            for (String process : processes) {
                List<String> parts = Arrays.asList(StringUtils.split(process));
                List<String> nameParts = Arrays.asList(StringUtils.split(processName));
                // Matches when every whitespace-separated part of processName ends some token of
                // the ps line. Example: "bin/app" matches "812 ?? 0:01.00 /usr/bin/app" and
                // returns "812", the first token.
                if (nameParts.stream().allMatch(namePart -> parts.stream().anyMatch(part -> StringUtils.endsWith(part.trim(), namePart)))) {
                    return parts.get(0);
                }
            }
            return null;
        }
    }

    private static String getPid(String processName) {
        return SystemOS.isWindows() ? getPidWin(processName) : getPidMac(processName);
    }

    private void fetchPids() {
        if (SystemOS.isWindows()) {
            fetchProcessesIds("tasklist");
        } else {
            fetchProcessesIds("ps -A");
        }
    }

    private void fetchProcessesIds(String command) {
        synchronized (processes) {
            // The list is cleared before the command runs, so a failed refresh leaves it empty
            // rather than stale.
            processes.clear();
            BufferedReader reader;
            Process pr;
            try {
                pr = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(pr.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    processes.add(line);
                }
            } catch (IOException exception) {
                LOGGER.error(exception.getMessage(), exception);
            }
        }
    }
}
