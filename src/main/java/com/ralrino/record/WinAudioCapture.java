/*
 * Windows variant of AudioCapture that runs an external helper executable for each device and
 * reads the lines it prints. Each line is logged; a "Can't find microphone" line clears the mic
 * flag, and an "Output format" line sets the AudioFormat and marks the helper ready. Both kinds of
 * line bump one counter shared by every merge on this instance; when it reaches two, onSave is
 * called and the counter resets. At bean init the helper is run once with --exit and waited for.
 */
package com.ralrino.record;

import com.ralrino.config.condition.WindowsCondition;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

@Component
@Conditional(WindowsCondition.class)
public class WinAudioCapture extends AudioCapture {
    public final String UTIL_EXE_NAME = "AudioCapture.exe";

    private File util;
    private int count = 0;

    private final Object lock = new Object();

    /**
     * Looks first in the working directory, then in dist, then beside the code location, and
     * caches the result; if none exists, the last candidate is returned anyway.
     */
    public File getUtil() {
        if (util == null) {

            util = new File(UTIL_EXE_NAME);
            if (!util.exists()) {
                util = new File("dist", UTIL_EXE_NAME);
            }
            if (!util.exists()) {
                try {
                    String path = StreamProcessor.class.getProtectionDomain().getCodeSource().getLocation().getPath();
                    // The location path is URL-encoded, for example a space is %20, so it is
                    // decoded before being used as a file path.
                    File current = new File(URLDecoder.decode(path, "utf-8"));
                    LOGGER.info(MessageFormat.format("Code location: {0}", current));
                    if (current.exists()) {
                        util = new File(current.getParent(), UTIL_EXE_NAME);
                    } else {
                        LOGGER.info("Path does not exist");
                    }
                } catch (IOException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        }
        return util;
    }

    private static final Logger LOGGER = Logger.getLogger(WinAudioCapture.class);

    @Override
    public void merge(String device, boolean isMic) throws InterruptedException, IOException {
        // For device "x" the command is the helper path, then --output and --x.
        String[] command = {getUtil().getCanonicalPath(), "--output", "--" + device};
        LOGGER.info(MessageFormat.format("Execute util: {0}", StringUtils.join(command, " ")));
        Process process = Runtime.getRuntime().exec(command);

        merge(device, process, isMic, (String line) -> {
            boolean isReady = false;
            LOGGER.info("(AudioCapture.exe) " + device + ": " + line);
            if (StringUtils.contains(line, "Can't find microphone")) {
                setHasMic(false);
                synchronized (lock) {
                    count++;
                }
            }

            // For "Output format: 48000 2 32", trimming and splitting on single spaces gives
            // tokens 2, 3 and 4: rate 48000, channels 2 and bits 32, read as signed little-endian.
            if (Pattern.matches("Output format:\\s+\\d+\\s+\\d+\\s+.+", line)) {
                String[] args = line.trim().split(" ");
                float sampleRate = Float.parseFloat(args[2]);
                int channels = Integer.parseInt(args[3]);
                int bits = Integer.parseInt(args[4]);
                setFormat(new AudioFormat(sampleRate, bits, channels, true, false));
                isReady = true;

                synchronized (lock) {
                    count++;
                }
            }

            // The counter is shared across devices, so two format lines, or one format line and
            // one missing-mic line, trigger onSave.
            synchronized (lock) {
                if (count == 2) {
                    onSave();
                    count = 0;
                }
            }


            // True only for the line that set the output format.
            return isReady;
        });
    }

    @Override
    public void ready(Process process) {
        try {
            // Sends a single byte to the helper's stdin and flushes it so the helper gets it at
            // once.
            process.getOutputStream().write(1);
            process.getOutputStream().flush();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();

        try {
            // waitFor blocks bean init until the helper exits; any failure is only logged, so
            // startup goes on.
            Runtime.getRuntime().exec(new String[]{getUtil().getCanonicalPath(), "--exit"}).waitFor();

        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
    }
}
