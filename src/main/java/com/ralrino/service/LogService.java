/*
 * Configures log4j in two steps. The static prepare, usable before any instance exists, sends
 * output to the console and to a temp.log truncated on each start. Once settings are available,
 * init moves the previous root log into one of three old-log slots, copies temp.log over the root
 * log, then logs to that size-limited file and the console at the configured level. If prepare
 * never ran, tempLogFile is null and init starts the root log empty.
 */
package com.ralrino.service;

import com.ralrino.Constant;
import com.ralrino.SystemOS;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Service to provide application log configuration
 */
@Component
public class LogService {

    @Autowired
    private SettingService settingService;

    @Value("${log.level}")
    private String logLevel;

    private static final Logger LOGGER = Logger.getLogger(LogService.class);
    private static final String OLD_LOG_SUFFIX = "old";
    private static final int OLD_LOG_COUNT = 3;
    /**
     * Set by prepare and read by init; static because prepare is a static method.
     */
    private static File tempLogFile;

    public static void prepare(){
        // Init logger
        Layout layout = new PatternLayout(Constant.LOGGER_PATTERN);
        // Removes any earlier appenders so output goes only to the two added here.
        Logger.getRootLogger().removeAllAppenders();
        Logger.getRootLogger().addAppender(new ConsoleAppender(layout));
        try {
            // On Windows the file is relative to the working directory; elsewhere it lives in the
            // system temp directory.
            tempLogFile = SystemOS.isWindows() ? new File("temp.log") : new File(FileUtils.getTempDirectory(), "temp.log");
            Logger.getRootLogger().addAppender(new RollingFileAppender(layout, tempLogFile.getAbsolutePath(), false));
            LOGGER.info("Created temp log file: " + tempLogFile.getCanonicalPath());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        //Turn off database verbose logging on debug level
        Logger.getLogger("com.j256.ormlite").setLevel(Level.INFO);
    }

    public void init(){
        Layout layout = new PatternLayout(Constant.LOGGER_PATTERN);
        boolean isCopied = false;

        try {
            // Must precede the copy below, which overwrites the root log; a failure here is only
            // logged and initialization continues.
            copyRootToOld();
        } catch (Throwable e) {
            LOGGER.error("Can't copy old root log", e);
        }
        if (tempLogFile != null) {
            try {
                FileUtils.copyFile(tempLogFile, settingService.getRootLog());
                isCopied = true;
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        try{
            // Appends only when the temp log was copied in, keeping its early entries; otherwise
            // the file is started empty.
            RollingFileAppender fileAppender = new RollingFileAppender(layout, settingService.getRootLog().getAbsolutePath(), isCopied);
            fileAppender.setMaxFileSize(Constant.LOGGER_SIZE);
            // With a backup index of zero, log4j truncates the file on reaching the maximum size
            // instead of keeping rolled copies.
            fileAppender.setMaxBackupIndex(0);
            // An unrecognized level string falls back to DEBUG in log4j.
            Logger.getRootLogger().setLevel(Level.toLevel(logLevel));
            Logger.getRootLogger().removeAllAppenders();
            Logger.getRootLogger().addAppender(fileAppender);
            Logger.getRootLogger().addAppender(new ConsoleAppender(layout));
            //Turn off network debug
            Logger.getLogger("org.apache.http.wire").setLevel(Level.WARN);
            LOGGER.info("Initialized logger");
        } catch (IOException e) {
            String message = MessageFormat.format("Can't initialize logger appender for file {0}", settingService.getRootLog());
            // Also printed to stderr because file logging could not be set up.
            System.err.print(message);
            e.printStackTrace();
            LOGGER.error(e.getMessage(), e);
        }
    }

    public List<File> getOldRootLogs() {
        File rootLog = settingService.getRootLog();
        List<File> oldRootLogs = new ArrayList<>();
        if (rootLog != null) {
            for (int i = 1; i <= OLD_LOG_COUNT; i++) {
                // A root log app.log gives app.old.1.log to app.old.3.log; the files need not
                // exist.
                String name = FilenameUtils.removeExtension(rootLog.getName()) + "." + OLD_LOG_SUFFIX + "." + i + ".log";
                File oldRootLog = FileUtils.getFile(rootLog.getParentFile(), name);
                oldRootLogs.add(oldRootLog);
            }
        }
        return oldRootLogs;
    }

    /**
     * Returns the first slot that does not exist yet, otherwise the least recently modified one,
     * e.g. with all three present and slot 2 oldest, slot 2 is overwritten.
     */
    private File getOldRootLog() {
        List<File> oldRootLogs = getOldRootLogs();
        if (oldRootLogs != null && !oldRootLogs.isEmpty()) {
            for (File log : oldRootLogs) {
                if (!log.exists()) {
                    return log;
                }
            }
            oldRootLogs.sort(LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            return oldRootLogs.get(0);
        }
        return null;
    }

    private void copyRootToOld() throws IOException {
        File root = settingService.getRootLog();
        File oldRoot = getOldRootLog();
        // Skipped on a first run, when no root log exists yet.
        if (root != null && root.exists() && oldRoot != null) {
            FileUtils.copyFile(root, oldRoot);
        }
    }
}
