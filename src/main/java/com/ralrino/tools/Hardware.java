/*
 * Finds a machine identifier by running Windows wmic queries one after another and caching the
 * first value any of them yields in a static field. The no-argument getSerialNumber walks COMMANDS
 * in insertion order and hands each command to the two-argument overload. That overload runs the
 * process, closes its input and scans the whitespace-separated output tokens for a value. Later
 * calls return the cached value without running anything, and a RuntimeException is thrown when
 * every command yields null.
 */
package com.ralrino.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Hardware {

    /**
     * Stays null until a command yields a value; once set, the no-argument getSerialNumber returns
     * it immediately.
     */
    private static String sn = null;
    private static final Logger LOGGER = Logger.getLogger(Hardware.class);

    /**
     * LinkedHashMap keeps the order the commands are tried in and accepts the null key, which
     * makes the overload take the second output token instead of searching for a header.
     */
    public static final Map<String, String[]> COMMANDS = new LinkedHashMap<String, String[]>() {{
        put("SerialNumber", new String[]{"wmic", "bios", "get", "serialnumber"});
        put("Name", new String[]{"wmic", "csproduct", "get", "name"});
        put(null, new String[]{"wmic", "baseboard", "get", "product,manufacturer,serialnumber"});
    }};

    public static String getSerialNumber() {
        if (sn != null) {
            return sn;
        }
        for (String key : COMMANDS.keySet()) {
            try {
                String[] command = COMMANDS.get(key);
                LOGGER.info(MessageFormat.format("Getting value of command \"{0}\" for key {1}",
                        StringUtils.join(command, ' '), key));
                sn = getSerialNumber(command, key);
            } catch (Throwable e) {
                LOGGER.error(MessageFormat.format("Can not get value for {0}", key), e);
            }
            if (sn != null) {
                LOGGER.info(MessageFormat.format("Computer SN is {0}", sn));
                break;
            }
        }
        if (sn == null) {
            throw new RuntimeException("Cannot find computer SN");
        }
        return sn;
    }

    /**
     * Returns the token that follows the first token equal to name; with a blank or null name it
     * returns the second token. Example: output "SerialNumber ABC123" with name "SerialNumber"
     * gives "ABC123". Returns null when no such token exists or reading fails.
     */
    public static String getSerialNumber(String[] command, String name) {
        Runtime runtime = Runtime.getRuntime();
        Process process;
        try {
            process = runtime.exec(command);
        } catch (IOException e) {
            LOGGER.error(e);
            throw new RuntimeException(e);
        }
        OutputStream os = process.getOutputStream();
        InputStream is = process.getInputStream();
        try {
            // Closing the child's standard input right away tells it no input will arrive.
            os.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Scanner scanner = new Scanner(is);
        try {
            while (scanner.hasNext()) {
                String next = scanner.next();
                if (!StringUtils.isBlank(name) && !name.equals(next)) {
                    continue;
                }
                // If the matching token is the last one, the loop ends and null is returned.
                if (scanner.hasNext()) {
                    return scanner.next().trim();
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }
}
