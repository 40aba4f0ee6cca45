/*
 * Parses an emotions log into an array of FrameData when constructed and answers timestamp lookups
 * from that array. The file is read in groups of three lines: a timestamp, a face count, then the
 * face records joined by "==". Each record is a ";"-separated list whose field 0 is the face id
 * and whose fields 1–9 and 11–22 are scores divided by 100. A missing file gives an empty array.
 * getFrameDataByTimestamp keeps a cursor between calls, so lookups close to the previous one move
 * only a few steps.
 */
package com.ralrino.service.emotion;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Reads frame data from the emotions log file written by the JNIWrapper native library.
 */
public class LogReaderImpl implements LogReader {

    /**
     * Field positions within a face record. Index 0 holds the face id, and index 10 is not read.
     */
    private static final int ANGER_INDEX       = 1;
    private static final int CONTEMPT_INDEX    = 2;
    private static final int DISGUST_INDEX     = 3;
    private static final int ENGAGEMENT_INDEX  = 4;
    private static final int FEAR_INDEX        = 5;
    private static final int JOY_INDEX         = 6;
    private static final int SADNESS_INDEX     = 7;
    private static final int SURPRISE_INDEX    = 8;
    private static final int VALENCE_INDEX     = 9;
    private static final int SMILE_INDEX       = 11;
    private static final int CHEEK_RAISE_INDEX = 12;
    private static final int SMIRK_INDEX       = 13;
    private static final int MOUTH_OPEN_INDEX  = 14;
    private static final int LIP_PUCKER_INDEX  = 15;
    private static final int LIP_PRESS_INDEX   = 16;
    private static final int LIP_SUCK_INDEX    = 17;
    private static final int LIP_STRETCH_INDEX = 18;
    private static final int ATTENTION_INDEX   = 19;
    private static final int EYE_WIDEN_INDEX   = 20;
    private static final int EYE_CLOSURE_INDEX = 21;
    private static final int BROW_RAISE_INDEX  = 22;

    private String logFilePath;
    private FrameData[] logData;
    /**
     * A cursor kept between lookups, starting at the first frame.
     */
    private int lastIndex = 0;

    public LogReaderImpl(String logFilePath) {
        this.logFilePath = logFilePath;
        initialize();
    }

    @Override
    public FrameData getFrameDataByTimestamp(float timestamp) {
        // Moves forward while the next frame starts at or before the requested time. Example:
        // timestamps 0, 1, 2, cursor 0, query 1.5 → the cursor stops at 1, because 2 > 1.5.
        while (lastIndex + 1 < logData.length && logData[lastIndex + 1].getTimestamp() <= timestamp) {
            lastIndex++;
        }
        // Moves back for earlier queries. Example: cursor 2, query 0.5 → the cursor goes to 1,
        // then to 0, and stops because 0 is not > 0.5. This relies on timestamps rising.
        while (lastIndex - 1 >= 0 && logData[lastIndex].getTimestamp() > timestamp) {
            lastIndex--;
        }
        // The result is the last frame at or before the timestamp, or frame 0 when the query
        // precedes every frame. With an empty log this index throws
        // ArrayIndexOutOfBoundsException.
        return logData[lastIndex];
    }

    @Override
    public FrameData[] getFrames() {
        // Returns the internal array itself, so any change a caller makes is visible to the
        // reader.
        return logData;
    }

    private void initialize() {
        String[] lines = readFile();
        fillLogDataObject(lines);
    }

    private String[] readFile() {
        try {
            Scanner sc = new Scanner(new File(logFilePath));
            List<String> lines = new ArrayList<String>();
            while (sc.hasNextLine()) {
                lines.add(sc.nextLine());
            }
            sc.close();
            return lines.toArray(new String[0]);
        } catch (FileNotFoundException e) {
            // A missing file yields no lines and therefore an empty frame array, not an exception.
            return new String[0];
        }
    }

    private void fillLogDataObject(String[] lines) {
        ArrayList<FrameData> data = new ArrayList<>();
        float timestamp = 0f;
        int faceNum = 0;
        for (int lineNumber = 0; lineNumber < lines.length; lineNumber++) {
            boolean isTimestampLine = lineNumber % 3 == 0;
            boolean isFacesNumberLine = lineNumber % 3 == 1;
            boolean isFacesDataLine = lineNumber % 3 == 2;
            if (isTimestampLine) {
                // A malformed number throws NumberFormatException, which escapes the constructor.
                timestamp = Float.parseFloat(lines[lineNumber]);
            } else if (isFacesNumberLine) {
                // The count is carried over to the following data line of the same group.
                faceNum = Integer.parseInt(lines[lineNumber]);
            } else if (isFacesDataLine) {
                // The data line must hold at least faceNum records, or indexing throws; extra
                // records are ignored. A count of 0 still adds a frame with an empty faces array.
                String[] serializedFacesData = lines[lineNumber].split("==");
                Face[] faces = new Face[faceNum];
                for (int i = 0; i < faceNum; i++) {
                    faces[i] = getFace(serializedFacesData[i]);
                }
                FrameData frameData = new FrameData(timestamp, faces);
                data.add(frameData);
            }
        }
        logData = data.toArray(new FrameData[data.size()]);
    }

    private Face getFace(String serializedFaceData) {
        // Example: the record "3;75;…" gives id 3 and anger 0.75.
        String[] data = serializedFaceData.split(";");
        Emotions emotions = new Emotions(Float.parseFloat(data[ANGER_INDEX]) / 100,
                Float.parseFloat(data[CONTEMPT_INDEX]) / 100,
                Float.parseFloat(data[DISGUST_INDEX]) / 100,
                Float.parseFloat(data[ENGAGEMENT_INDEX]) / 100,
                Float.parseFloat(data[FEAR_INDEX]) / 100,
                Float.parseFloat(data[JOY_INDEX]) / 100,
                Float.parseFloat(data[SADNESS_INDEX]) / 100,
                Float.parseFloat(data[SURPRISE_INDEX]) / 100,
                Float.parseFloat(data[VALENCE_INDEX]) / 100);
        Expressions expressions = new Expressions(
                Float.parseFloat(data[SMILE_INDEX]) / 100,
                Float.parseFloat(data[CHEEK_RAISE_INDEX]) / 100,
                Float.parseFloat(data[SMIRK_INDEX]) / 100,
                Float.parseFloat(data[MOUTH_OPEN_INDEX]) / 100,
                Float.parseFloat(data[LIP_PUCKER_INDEX]) / 100,
                Float.parseFloat(data[LIP_PRESS_INDEX]) / 100,
                Float.parseFloat(data[LIP_SUCK_INDEX]) / 100,
                Float.parseFloat(data[LIP_STRETCH_INDEX]) / 100,
                Float.parseFloat(data[ATTENTION_INDEX]) / 100,
                Float.parseFloat(data[EYE_WIDEN_INDEX]) / 100,
                Float.parseFloat(data[EYE_CLOSURE_INDEX]) / 100,
                Float.parseFloat(data[BROW_RAISE_INDEX]) / 100);
        return new Face(Integer.parseInt(data[0]), emotions, expressions);
    }
}
