/*
 * Makes Windows launch the application at login by writing its quoted executable path under the
 * current user's Run registry key, with MINIMIZE appended when a minimized launch is wanted. A
 * per-user Startup-folder shortcut named after the app is also considered: `startUp` deletes it,
 * while `checkStartUp` counts it as enabling startup. The executable path is resolved once and
 * cached. It serves both as the registry value and as the prefix `checkStartUp` matches against,
 * so both methods must see the same path. Minimized launch is detected only from the command-line
 * argument.
 */
package com.ralrino.tools.startup;

import com.ralrino.Constant;
import com.ralrino.SystemOS;
import com.ralrino.config.condition.WindowsCondition;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.snipecode.reg.RegUtil;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class WinStartUpHelper implements StartUpHelper {

    @Value("${app.name}")
    private String appName;
    public static final String SUB_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run";

    private static final Logger LOGGER = Logger.getLogger(WinStartUpHelper.class);
    private String appPath;

    public String getAppExe() {
        return appName + SystemOS.getExeExtension();
    }

    /**
     * The executable is looked for in the working directory first. If it isn't there, the
     * directory of the code source location is used: a trailing separator is stripped and the
     * executable name is appended unless the path already ends with it.
     */
    public String getAppPath() {
        if (StringUtils.isBlank(appPath)) {
            String filter = appName + SystemOS.getExeExtension();
            File app = new File(filter);
            try {
                if (app.exists()) {
                    appPath = app.getCanonicalPath();
                }
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
            try {
                if (StringUtils.isBlank(appPath)) {
                    appPath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath()).getParent();
                    if (appPath.endsWith(Constant.FILE_SEPARATOR)) {
                        appPath = appPath.substring(0, appPath.length() - Constant.FILE_SEPARATOR.length());
                    }
                    if (!appPath.endsWith(filter)) {
                        appPath = appPath + Constant.FILE_SEPARATOR + filter;
                    }
                }
                // URL-decoding turns encoded characters such as "%20" from the code source
                // location back into spaces. The surrounding quotes keep a path with spaces as one
                // token in the Run command. On any failure the path becomes null and the next call
                // tries again.
                appPath = "\"" + URLDecoder.decode(appPath, "Utf-8") + "\"";
            } catch (Throwable e) {
                LOGGER.error(e.getMessage(), e);
                appPath = null;
            }
            LOGGER.info("Application path for start up: " + appPath);
        }
        return appPath;
    }

    @Override
    public synchronized boolean startUp(boolean run, boolean minimize) {
        LOGGER.info("Start up run: " + run + " minimize " + minimize);
        // The shortcut is removed so the registry value is the only way startup is done. A failed
        // deletion is logged and does not stop the registry update.
        if (getLink().exists()) {
            try {
                LOGGER.info("Deleting link file: " + getLink().getCanonicalPath());
                LOGGER.info("Deleted: " + getLink().delete());
            } catch (IOException | SecurityException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        // HKEY_CURRENT_USER, opened with KEY_WRITE access
        int handle = RegUtil.RegOpenKey(-2147483647, SUB_KEY, 131078)[0];
        // A non-positive handle means the key could not be opened, so nothing is changed.
        if (handle <= 0) {
            return false;
        }
        int result;
        if (run) {
            String value = getAppPath();
            if (minimize) {
                // For example, a path "\"C:\\Foo\\Foo.exe\"" with minimize set gives
                // "\"C:\\Foo\\Foo.exe\" /minimize".
                value += " " + MINIMIZE;
            }
            result = RegUtil.RegSetValueEx(handle, appName, value);
        } else {
            result = RegUtil.RegDeleteValue(handle, appName);
            // a missing value (ERROR_FILE_NOT_FOUND) counts as removed
            if (result == 2) {
                result = 0;
            }
        }
        RegUtil.RegCloseKey(handle);
        // A zero status from `RegUtil` counts as success.
        return result == 0;
    }

    @Override
    public synchronized Boolean[] checkStartUp() {
        // HKEY_CURRENT_USER, opened with KEY_QUERY_VALUE access
        int handle = RegUtil.RegOpenKey(-2147483647, SUB_KEY, 1)[0];
        if (handle <= 0) {
            // Callers get null rather than an array when the key can't be opened.
            return null;
        }
        Boolean[] start_minimize = new Boolean[]{false, false};
        byte[] regValue = RegUtil.RegQueryValueEx(handle, appName);
        // With no registry value, only the shortcut can mark startup as enabled, and minimize
        // stays false.
        if (regValue == null) {
            RegUtil.RegCloseKey(handle);
            start_minimize[0] = getLink().exists();
            return start_minimize;
        }
        // The raw registry bytes include NUL characters, and stripping them lets the prefix and
        // contains checks match.
        String value = new String(regValue).replace("\0", "");
        // A registry value pointing at a different executable counts as enabled only if the
        // shortcut exists. Minimize is reported only from the registry flag, and only when no
        // shortcut exists.
        start_minimize[0] = StringUtils.startsWith(value, getAppPath()) || getLink().exists();
        start_minimize[1] = StringUtils.contains(value, MINIMIZE) && !getLink().exists();
        RegUtil.RegCloseKey(handle);
        return start_minimize;
    }

    @Override
    public boolean isMinimized(List<String> arguments) {
        // On Windows a minimized launch is recognized only by the argument that `startUp` writes
        // into the Run value.
        return arguments.contains(MINIMIZE);
    }

    private File getLink() {
        // The shortcut sits in the per-user Startup folder under the AppData environment
        // directory, named after the app with the platform link extension.
        return FileUtils.getFile(System.getenv("AppData"), "Microsoft", "Windows", "Start Menu", "Programs", "Startup",
            appName + SystemOS.getLinkExtension());
    }

    @Override
    public String toString() {
        // `checkStartUp` is called twice here, once for each flag, so the registry is read twice.
        return "Startup: " + checkStartUp()[0] + "; minimize: " + checkStartUp()[1];
    }
    
    @Override
    public void setPath(String path) {
    	// the path is not used on Windows
    }
}
