/*
 * A Spring component, registered only when WindowsCondition matches, that runs native emotion
 * detection on a call's video through JNI and saves the output as a log beside the video. A static
 * block loads the JNIWrapper library and records the result in enabled; the constructor then calls
 * the native initialize. detectEmotionsInVideo skips videos that already have a log. Otherwise it
 * marks the call as analysing in SettingService, notifies listeners, has the native code write to
 * a temporary file, renames that file to the final log path, notifies listeners again and clears
 * the flag. Listeners live in a lazily created map keyed by class path.
 */
package com.ralrino.service.emotion;

import com.ralrino.config.condition.WindowsCondition;
import com.ralrino.dao.Call;
import com.ralrino.service.FileService;
import com.ralrino.service.LogService;
import com.ralrino.service.SettingService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class EmotionsDetectorImpl implements EmotionsDetector {

    /**
     * The logger is named after LogService, so these messages appear under that category.
     */
    private static final Logger LOGGER = Logger.getLogger(LogService.class);

    /**
     * Passed as the frames argument of the native logDataToFile.
     */
    private static final int      FRAMES_IN_SEC = 1;
    /**
     * Static, so every instance shares it; it is set once when the class loads.
     */
    private static       boolean  enabled       = true;

    static {
        try {
            // An Exception thrown in this block, such as an IOException from getCanonicalPath,
            // sets enabled to false and is logged only at trace level.
            File workingDirectory = new File(".");
            String path = workingDirectory.getCanonicalPath();
            System.loadLibrary("JNIWrapper");
            LOGGER.debug("JNI wrapper loaded");
            enabled = true;
        } catch (Exception error) {
            enabled = false;
            LOGGER.trace(error);
        }

    }

    @Autowired
    private FileService      fileService;
    @Autowired
    private SettingService   settingService;
    /**
     * Null until first use; always reach it through getListeners.
     */
    private Map<String, EmotionListener> listeners;

    /**
     * Comes from the emotions.enabled setting and is independent of enabled, which reflects
     * library loading.
     */
    @Value("${emotions.enabled}")
    private boolean isAllowed;

    // Used by the native code
    private long nativeHandle;

    @Override
    public boolean isEnabled(){
        return enabled;
    }

    @Override
    public BooleanProperty isAllowedValue(){
        // A new property is built on every call, so it is a snapshot that does not follow later
        // changes.
        return  new SimpleBooleanProperty(isAllowed);
    }

    @Override
    public BooleanProperty isAnalyzing(Call call){
        // Also a fresh snapshot of SettingService's state for the call at the moment of the call.
        return new SimpleBooleanProperty(settingService.getAnalyzing(call));
    }

    private native void initialize();

    private native void logDataToFile(String videoPath, String logFilePath, int frames, String dataPath);

    public EmotionsDetectorImpl() {
        // The native method needs the library loaded first; an unlinked native method throws
        // UnsatisfiedLinkError when called.
        initialize();
    }

    /**
     * Analyzes video and emotions inside it and faces and writes data to log file
     */
    @Override
    public void detectEmotionsInVideo(Call call) {
        // An existing log means the video is already done. The method then returns without
        // notifying listeners or touching the analysing flag.
        if (!hasVideoBeenProcessed(call.getFile())) {
            LOGGER.debug("detectEmotionsInVideo");
            settingService.setAnalyzing(call, true);
            try {
                getListeners().values().forEach(listener -> listener.onAnalyseBegin(call));
                File workingDirectory = new File(".");
                String path = workingDirectory.getCanonicalPath();
                // The data directory path uses a backslash, the Windows separator, which matches
                // the WindowsCondition gate.
                String dataPath = path + "\\data";
                String logFilePath = getLogFilePath(call.getFile());
                // The native code writes to a temporary file first, so the final log path exists
                // only after logDataToFile has returned.
                String tmpLogFilePath = fileService.getTemporaryFilePath("log");
                logDataToFile(call.getFile().getAbsolutePath(), tmpLogFilePath, FRAMES_IN_SEC, dataPath);
                renameFile(tmpLogFilePath, logFilePath);
                getListeners().values().forEach(listener -> listener.onAnalyseEnd(call));
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                getListeners().values().forEach(listener -> listener.onAnalyseEnd(call));
            }
            // This runs after both the success and the failure branch, so the analysing flag is
            // reset either way.
            settingService.setAnalyzing(call, false);
        }
    }

    public Map<String, EmotionListener> getListeners(){
        if (listeners == null){
            listeners = new HashMap<>();
        }
        return listeners;
    }

    /**
     * Add a listener to be notified when the analysis of a call begins and ends.
     *
     * @param listener A listener to notify; ignored if null.
     */
    @Override
    public void addListener(String classPath, EmotionListener listener) {
        if (listener != null) {
            // Adding under an existing classPath replaces the earlier listener. Notification order
            // follows HashMap iteration, not insertion order.
            getListeners().put(classPath, listener);
        }
    }

    /**
     * Check whether video has already been analyzed or not
     * @param videoFile File object of the video
     */
    @Override
    public boolean hasVideoBeenProcessed(File videoFile) {
        String logFilePath = getLogFilePath(videoFile);
        File logFile = new File(logFilePath);
        // A directory sitting at the log path does not count as a processed video.
        return logFile.exists() && ! logFile.isDirectory();
    }

    /**
     * Return the path of the log file accompanying the video file
     * @param videoFile the video file
     */
    @Override
    public String getLogFilePath(File videoFile) {
        // Example: "C:\calls\rec.mp4" has extension "mp4", and replacing ".mp4" gives
        // "C:\calls\rec_emotions.log".
        String filePath = videoFile.getAbsolutePath();
        String extension = FilenameUtils.getExtension(filePath);
        return filePath.replace("." + extension, "_emotions.log");
    }

    /**
     * Moves the file with File.renameTo; whether an existing target is replaced depends on the
     * platform.
     */
    protected void renameFile(String inputFilePath, String outputFilePath) {
        File inputFile = new File(inputFilePath);
        inputFile.renameTo(new File(outputFilePath));
    }

}
