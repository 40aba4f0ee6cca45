/*
 * Controls whether the macOS app bundle opens at login, using System Events login items driven by
 * AppleScript that runs through osascript. Every write deletes all login items with the app's name
 * and then recreates one with the wanted hidden flag. Reads look for the bundle path in the joined
 * paths of all login items, then query that item's hidden property. The bundle path is worked out
 * lazily from the working directory. The time Spring finishes injecting properties is stored as
 * the start time, and `isMinimized` compares it with the kernel boot time from sysctl to decide
 * whether this launch came from login.
 */
package com.ralrino.tools.startup;

import com.ralrino.config.condition.MacCondition;
import com.ralrino.service.SettingService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(MacCondition.class)
public class MacStartUpHelper implements StartUpHelper, InitializingBean {

    @Autowired
    private SettingService settingService;
    @Value("${app.name}")
    private String appName;
    private static final Logger LOGGER = Logger.getLogger(MacStartUpHelper.class);
    private static final String STARTUP_CHECK_UTIL = "sysctl kern.boottime";
    private String path;
    private Date startDate;

    /**
     * Computed once and cached unless `setPath` has already set it. For example, a working
     * directory of "/Applications/Foo.app/Contents/Java" gives "/Applications/Foo.app". A
     * directory without ".app" is kept whole, with ".app" added.
     */
    private String getPath() {
        if (path == null) {
            try {
                String current = new File(".").getCanonicalPath();
                LOGGER.info("Current path: " + current);
                path = StringUtils.substringBefore(current, ".app") + ".app";
            } catch (IOException e) {
                // If the working directory can't be resolved, the path is built under
                // /Applications from the configured app name.
                path = "/Applications/" + appName + ".app";
            }
            LOGGER.info("Application path: " + path);
        }
        return path;
    }

    @Override
    public synchronized Boolean[] checkStartUp() {
        try {
            return new Boolean[]{isStartUp(), isMinimizeOnStartUp()};
        } catch (Exception e) {
            LOGGER.error("Can't check startup", e);
            return new Boolean[]{false, false};
        }
    }

    @Override
    public synchronized boolean startUp(boolean startUp, boolean minimize) {
        try {
            // `setStartUp` recreates the item as not hidden, and `setMinimizeOnStartUp` then
            // deletes it again and re-adds it with the requested hidden flag.
            setStartUp(startUp);
            if (startUp) {
                setMinimizeOnStartUp(minimize);
            }
            return startUp == isStartUp() && (!startUp || minimize == isMinimizeOnStartUp());
        } catch (Exception e) {
            LOGGER.error("Can't set startup", e);
            return false;
        }
    }

    public void minimize() {
        String script = "tell application \"System Events\"\n"
                + "\tset the visible of first process whose bundle identifier contains \""
                + appName + "\" to false\n"
                + "end tell";
        execute(script);
    }

    @Override
    public boolean isMinimized(List<String> arguments) {
        // An explicit argument is enough on its own, with no need to check timing or login items.
        if (arguments.contains("/minimize")) {
            return true;
        }
        try {
            if (!isMinimizeOnStartUp()) {
                return false;
            }
            Date startDate = getStartDate();
            Date startUpDate = getStartUpDate();
            LOGGER.info("Start date: " + startDate + "; start up date: " + startUpDate);
            if (startDate == null || startUpDate == null) {
                return false;
            }
            // With no stored setting the timeout is 10 minutes, that is 600000 ms.
            long timeout = settingService.getStartUpTimeout(TimeUnit.MINUTES.toMillis(10));
            long span = startDate.getTime() - startUpDate.getTime();
            LOGGER.info("Timeout setting: " + timeout + " ms; Actual span: " + span + " ms");
            // For example, a boot 3 minutes before start gives a span of 180000, which is under
            // 600000, so the launch counts as minimized. A start 20 minutes after boot gives
            // 1200000, which is not.
            return span < timeout;
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * Reads the system boot time; the seconds value is taken from the "sec = N," part of the sysctl output.
     */
    private Date getStartUpDate() throws IOException, NumberFormatException {
        Process uptimeProc = Runtime.getRuntime().exec(STARTUP_CHECK_UTIL);
        BufferedReader input = new BufferedReader(new InputStreamReader(uptimeProc.getInputStream()));
        String line = input.readLine();
        LOGGER.info(STARTUP_CHECK_UTIL + ": " + line);
        // The first pattern removes everything up to "sec = " and the second removes everything
        // from the first comma after the number. For example, "{ sec = 1000, usec = 5 } ..."
        // becomes "1000", which is 1000000 ms.
        long millis = TimeUnit.SECONDS.toMillis(Long.parseLong(StringUtils.removePattern(StringUtils.removePattern(line, ".+ sec = "), ",.+")));
        LOGGER.info("Parsed millis: " + millis);
        return new Date(millis);
    }

    public boolean isStartUp() throws IOException {
        // The check is a substring match against every login item path concatenated with no
        // separator.
        return loginItemExists(getPath());
    }

    public void setStartUp(boolean startUp) throws IOException {
        // Deletion runs before any add, so repeated calls never pile up duplicate items.
        deleteLoginItem(appName);
        if (startUp) {
            addLoginItem(appName, getPath(), false);
        }
    }

    public boolean isMinimizeOnStartUp() throws IOException {
        if (loginItemExists(getPath())) {
            String script = "tell application \"System Events\"\n"
                    + "\tget the name of every login item\n"
                    + "\tget the hidden of login item \"" + appName + "\"\n"
                    + "end tell";
            // osascript prints the result of the last statement, the item's hidden property. Any
            // output other than "true", including an empty or null result, parses as false.
            return Boolean.parseBoolean(execute(script));
        }
        return false;
    }

    public void setMinimizeOnStartUp(boolean minimize) throws IOException {
        // Changing the hidden flag means recreating the item, so this leaves a login item in place
        // even if none existed before.
        deleteLoginItem(appName);
        addLoginItem(appName, getPath(), minimize);
    }

    private void addLoginItem(String name, String path, boolean hidden) {
        String script = "tell application \"System Events\"\n"
                + "\tmake login item at end with properties "
                + "{name:\"" + name + "\", path:\"" + path + "\", hidden:" + hidden + "}\n"
                + "end tell";
        execute(script);
    }

    private void deleteLoginItem(String name) {
        // The loop deletes every login item with this name, not just the first.
        String script = "tell application \"System Events\"\n"
                + "\trepeat while login item \"" + name + "\" exists\n"
                + "\tdelete login item \"" + name + "\"\n"
                + "\tend repeat\n"
                + "end tell";
        execute(script);
    }

    private boolean loginItemExists(String path) {
        String script = "tell application \"System Events\"\n"
                + "\tget the path of every login item\n"
                + "end tell";
        return execute(script).contains(path);
    }

    /**
     * Synchronized so only one osascript process per instance runs at a time. It returns the
     * standard output lines joined with no separator, or null only if the process can't be
     * started. The error stream is not read.
     */
    private synchronized String execute(String script) {
        String result = "";
        Runtime runtime = Runtime.getRuntime();
        String[] args = new String[]{"osascript", "-e", script};
        Process process;
        try {
            process = runtime.exec(args);
        } catch (IOException e) {
            LOGGER.error("Can't execute script", e);
            return null;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        try {
            for (String buffer; (buffer = reader.readLine()) != null;) {
                result += buffer;
            }
        } catch (IOException e) {
            // return what was read so far
        }
        return result;
    }

    @Override
    public String toString() {
        try {
            return "Startup: " + isStartUp() + "; minimize: " + isMinimizeOnStartUp()
                    + "; start up date: " + getStartUpDate() + "; start date: " + getStartDate();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return "";
    }

    public Date getStartDate() {
        return startDate;
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The moment this bean finishes initialization is recorded as the application start time
        // that `isMinimized` compares against the boot time.
        setStartDate(new Date());
    }

    @Override
    public void setPath(String path) {
        this.path = path;
    }
}
