/*
 * Runs only on macOS (the bean is registered when MacCondition matches) and drives two external
 * executables found in the directory named by DYLD_LIBRARY_PATH: a device utility and sox.
 * process() runs the device utility and keeps reading its "label: value" lines, storing input and
 * output device names and raising localized errors when devices clash. merge() records one Core
 * Audio device through sox as WAV on stdout and hands that process to the inherited merge.
 * switchDevice() runs the utility with --switch and stores the device names it reports back.
 * start() calls onSave only after the inherited start succeeds.
 */
package com.ralrino.record;

import com.ralrino.config.LocaleMessageSource;
import com.ralrino.config.condition.MacCondition;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(MacCondition.class)
public class MacAudioCapture extends AudioCapture {

    @Autowired
    private LocaleMessageSource messageSource;

    @Value("${app.name}")
    private String appName;

    public final String MERGE_UTIL_NAME = "sox";
    public final String SWITCH_UTIL_NAME = "AudioCapture";
    public final String SWITCH_OPTION = "--switch";
    public final String SEPARATOR = ":";
    public final String OUTPUT_DEVICE = "Output device";
    public final String DEFAULT_DEVICE = "Default device";
    public final String INPUT_DEVICE = "Input device";

    private static final Logger LOGGER = Logger.getLogger(MacAudioCapture.class);

    /**
     * Resolved on every call. If DYLD_LIBRARY_PATH is unset, the null parent makes this a bare
     * relative name, resolved against the working directory.
     */
    public File getMergeUtil() {
        return new File(System.getenv("DYLD_LIBRARY_PATH"), MERGE_UTIL_NAME);
    }

    public File getSwitchUtil() {
        return new File(System.getenv("DYLD_LIBRARY_PATH"), SWITCH_UTIL_NAME);
    }

    @Override
    public void process() throws IOException {
        String errorMessage = "";
        // These holders carry values across output lines until both an input and an output line
        // have been seen.
        String inputDeviceLine = null, outputDeviceLine = null, defaultDeviceLine = null;
        String inputDeviceName, outputDeviceName, defaultDeviceName;
        LOGGER.info("Executing util: " + getSwitchUtil().getCanonicalPath());
        Process process = Runtime.getRuntime().exec(getSwitchUtil().getCanonicalPath());
        // The running utility is stored in the inherited process map under its own name;
        // switchDevice does not do this for its process.
        getProcesses().put(SWITCH_UTIL_NAME, process);
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        // Blocks until the utility closes its stdout, so one call lasts as long as the utility
        // keeps writing, and each input/output pair it prints is checked.
        while ((line = input.readLine()) != null) {
            LOGGER.info(SWITCH_UTIL_NAME + ": " + line);
            if (StringUtils.contains(line, INPUT_DEVICE)) {
                // Keeps the first token after the first colon, so "Input device: Mic" gives "Mic".
                // The line must have text after the colon, or index 1 does not exist.
                inputDeviceLine = StringUtils.split(line, SEPARATOR)[1].trim();
            }
            if (StringUtils.contains(line, OUTPUT_DEVICE)) {
                outputDeviceLine = StringUtils.split(line, SEPARATOR)[1].trim();
            }
            if (StringUtils.contains(line, DEFAULT_DEVICE)) {
                defaultDeviceLine = StringUtils.split(line, SEPARATOR)[1].trim();
            }
            // Checks run only once both names are known. The default name is not reset, so the
            // most recently printed default is compared.
            if (StringUtils.isNotBlank(inputDeviceLine) && StringUtils.isNotBlank(outputDeviceLine)) {
                outputDeviceName = outputDeviceLine;
                inputDeviceName = inputDeviceLine;
                setOutputDeviceName(outputDeviceName);
                setInputDeviceName(inputDeviceName);
                defaultDeviceName = defaultDeviceLine;
                // The target output must differ from the system default output; otherwise the
                // first localized error is used.
                if (StringUtils.equals(defaultDeviceName, outputDeviceName)) {
                    LOGGER.error("Default output and target output devices are the same");
                    errorMessage = messageSource.getMessage("error.osx.audio.default");
                }
                if (StringUtils.equals(outputDeviceName, inputDeviceName)) {
                    LOGGER.error("Default input and target output devices are the same");
                    // When both errors occur, they are joined with a line separator into one
                    // message.
                    if (StringUtils.isNotBlank(errorMessage)) {
                        errorMessage += IOUtils.LINE_SEPARATOR;
                    }
                    errorMessage += messageSource.getMessage("error.osx.audio.input");
                }
                if (StringUtils.isNotBlank(errorMessage)) {
                    onError(errorMessage);
                }
                // Clearing the state means the next pair must be fully printed again before
                // another check.
                errorMessage = "";
                outputDeviceLine = null;
                inputDeviceLine = null;
            }
        }
    }

    @Override
    public void merge(String device, boolean isMic) throws InterruptedException, IOException {
        // If the inherited stream processor is not started, nothing is launched.
        if (!isStarted()) {
            LOGGER.info("Stream processor is not started");
            return;
        }
        // Record from the device and stream it as WAV to stdout
        List<String> cmdArray = Arrays.asList(new String[] {
                getMergeUtil().getCanonicalPath(), "-V6",
                "-t", "coreaudio", device,
                "-r", getSampleRate() + "", "--bits", getBits() + "",
                "--buffer", (getBufferSize() / 10) + "", "--channels", getChannels() + "",
                "-t", "wav", "-", });
        LOGGER.info("Executing util: " + StringUtils.join(cmdArray, " "));
        // Because an environment array is given, the child gets only PATH, set to sox's own
        // directory, and inherits no other variables. The buffer is bufferSize/10 with integer
        // division, so 4096 gives 409.
        Process process = Runtime.getRuntime().exec(cmdArray.toArray(new String[1]),
                new String[] { "PATH=" + new File(cmdArray.get(0)).getParentFile().getCanonicalPath() });
        this.merge(device, process, isMic, (line) -> {
            // Hides progress lines that start with "In:" unless they contain WARN. The callback
            // returns true for every line.
            if (!StringUtils.startsWith(line.trim(), "In:") || StringUtils.contains(line, "WARN")) {
                LOGGER.info("sox(" + device + "): " + line);
            }
            return true;
        });
    }

    @Override
    public void switchDevice(String name) throws IOException {
        String cmdArray[] = { getSwitchUtil().getCanonicalPath(), SWITCH_OPTION, name };
        LOGGER.info("Switching to device: " + name);
        LOGGER.info("Executing util: " + StringUtils.join(cmdArray, " "));
        Process process = Runtime.getRuntime().exec(cmdArray);
        BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = null;
        // Reads until the utility exits. Labelled lines update the last, input and output device
        // names, each keeping the text after the first colon.
        while ((line = input.readLine()) != null) {
            LOGGER.info(SWITCH_UTIL_NAME + ": " + line);
            if (StringUtils.contains(line, DEFAULT_DEVICE)) {
                setLastDeviceName(StringUtils.split(line, SEPARATOR)[1].trim());
            }
            if (StringUtils.contains(line, INPUT_DEVICE)) {
                setInputDeviceName(StringUtils.split(line, SEPARATOR)[1].trim());
            }
            if (StringUtils.contains(line, OUTPUT_DEVICE)) {
                setOutputDeviceName(StringUtils.split(line, SEPARATOR)[1].trim());
            }
        }
    }

    @Override
    public boolean start() throws IOException, InterruptedException {
        // onSave runs only after a successful inherited start; a failed start returns false
        // without it.
        if (super.start()) {
            onSave();
            return true;
        }
        return false;
    }

    private File file;

    /**
     * @return the file
     */
    public File getFile() {
        return file;
    }

    /**
     * @param file
     *            the file to set
     */
    public void setFile(File file) {
        this.file = file;
    }
}
