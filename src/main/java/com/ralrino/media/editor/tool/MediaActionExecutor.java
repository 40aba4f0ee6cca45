/*
 * Base for executors that carry out a UserAction by building ffmpeg command lines and running them
 * as child processes; execute is left to subclasses. The option-string helpers read
 * requestedMetadata for frame size and audio sample rate, and the file helpers delete or rename
 * intermediate outputs. Platform detection treats anything that is not Windows as Mac, and that
 * choice drives both the ffmpeg path and how the command is wrapped.
 */
package com.ralrino.media.editor.tool;

import com.ralrino.media.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public abstract class MediaActionExecutor
{
    protected Metadata requestedMetadata;
    protected String outputFilePath;
    protected UserAction action;
    private Logger logger = Logger.getLogger(MediaActionExecutor.class);

    public MediaActionExecutor(UserAction action, String outputFilePath, Metadata requestedMetadata)
    {
        this.requestedMetadata = requestedMetadata;
        this.outputFilePath = outputFilePath;
        this.action = action;
    }


    public abstract void execute() throws Exception;

    /**
     * Both paths are relative to the working directory. On Windows the name is quoted because the
     * whole command line travels as one string.
     */
    protected String getFFMPEGPath(){
        if (isMac())
            return "./ffmpeg";
        else
            return "\"ffmpeg.exe\"";
    }

    protected void deleteFile(String filePath){
        File file = new File(filePath);
        file.delete();
    }

    protected void renameFile(String inputFilePath, String outputFilePath){
        File inputFile = new File(inputFilePath);
        inputFile.renameTo(new File(outputFilePath));
    }

    /**
     * On non-Windows systems the text goes through bash -c, so the shell parses quoting and
     * arguments. On Windows the entire text is a single array element, and ProcessBuilder passes
     * it on as the command line.
     */
    protected String[] getCommand(String commandText)
    {
        String[] command;
        if (isMac())
            command =  new String[] {"/bin/bash", "-c", commandText};
        else
            command =  new String[] {commandText};

        return command;
    }

    protected void executeCommand(String commandText) throws Exception
    {
        String[] command = getCommand(commandText);

        // Merging stderr into stdout lets one reader drain both. Without this, ffmpeg's stderr
        // output could fill an unread pipe buffer and stall the child process.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // drain the process output so it doesn't block
            while (reader.readLine() != null) {
            }
            // Blocks until the child process has ended, so the command has finished by the time
            // this method returns.
            process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Means "not Windows", so Linux and every other non-Windows system also take the Mac branches.
     */
    protected boolean isMac(){
        return !isWindows();
    }

    protected boolean isWindows(){
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    /**
     * Returns silently only for an existing regular file. It throws for a missing path and also
     * for a path that is a directory.
     */
    protected void checkIfFileExist(String filePath) throws Exception {
        File f = new File(filePath);
        if (f.exists() && !f.isDirectory())
        {

        }
        else
        {
            throw new Exception("File " + filePath + " doesn't exist");
        }
    }

    protected String getVideoStreamFFMpegOptions(){
        // getSizeString("*") joins width and height with the given delimiter. For a 1280-by-720
        // request this yields " -s 1280*720 ...".
        return " -s " + getSizeString("*") + " -qscale:v 3 -vcodec mpeg4 -pix_fmt yuv420p ";
    }

    protected String getSizeString(String delimiter){
        return requestedMetadata.getWidth() + delimiter + requestedMetadata.getHeight();
    }

    protected String getAudioStreamFFMpegOptions()
    {
        // The output sample rate is copied from the requested metadata's audio format.
        return " -acodec aac -b:a 128k -ar " + requestedMetadata.getAudioFormat().getSampleRate() + " ";
    }

    /**
     * Formats as HH:MM:SS.mmm, dropping any sub-millisecond remainder through integer division.
     * Example: 3723004000 µs is 3723004 ms, which gives hours 1 ("01:"), a remainder of 123004
     * with minutes 2 ("02:"), then 3004 with seconds 3 ("03") and milliseconds 4 ("004"), so the
     * result is "01:02:03.004". Hours of 100 or more simply print with more digits.
     */
    protected String convertMicrosecondsToTime(long microseconds){
        String result = "";

            long miliseconds = microseconds / 1000;
            long hours = miliseconds / (1000 * 60 * 60);
            if (hours < 10)
                result += "0";
            result += hours + ":";

            miliseconds = miliseconds % (1000 * 60 * 60);
            long minutes = miliseconds / (1000*60);
            if (minutes < 10)
                result += "0";
            result += minutes + ":";

            miliseconds = miliseconds % (1000 * 60);
            long seconds = miliseconds / 1000;
            // The seconds zero-pad is appended here, before the seconds value itself is added
            // further down, so these two steps must stay in this order.
            if (seconds < 10)
                result += "0";

            String milisecondsPart = "";
            Long milisecondsValue = miliseconds % 1000;
            if (milisecondsValue < 10)
                milisecondsPart =  "00" + milisecondsValue;
            else if (milisecondsValue < 100)
                milisecondsPart =  "0" + milisecondsValue;
            else
                milisecondsPart =  "" + milisecondsValue;

            result += seconds;
            result += "." + milisecondsPart;

        return result;
    }
}
