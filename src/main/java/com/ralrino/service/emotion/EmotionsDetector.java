/*
 * The contract for analysing a call's video for emotions. It writes results to a log file tied to
 * the video, notifies listeners, and exposes availability and per-call analysing state as JavaFX
 * properties.
 */
package com.ralrino.service.emotion;

import com.ralrino.dao.Call;

import java.io.File;

import javafx.beans.property.BooleanProperty;

public interface EmotionsDetector {

    /**
     * Shared label constants; as interface fields they are implicitly public, static and final.
     */
    String ATTITUDE          = "Attitude";
    String ATTENTION         = "Attention";
    String JOY               = "Joy";
    String CONTEMP_DISGUST   = "Contempt/Disgust";

    void detectEmotionsInVideo(Call call);

    void addListener(String classPath, EmotionListener listener);

    boolean hasVideoBeenProcessed(File videoFile);

    String getLogFilePath(File videoFile);

    boolean isEnabled();

    BooleanProperty isAllowedValue();

    BooleanProperty isAnalyzing(Call call);
}
