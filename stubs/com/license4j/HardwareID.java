/*
 * Stand-in for com.license4j.HardwareID (the maker's licence library; not served by any registry). The original reads
 * the system volume's serial number; this machine's counterpart is its machine id (/etc/machine-id), else its host
 * name. The id is a name-based UUID of that value, so it stays the same from one start to the next.
 */
package com.license4j;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class HardwareID {

    public static String getHardwareIDFromVolumeSerialNumber() {
        String serial;
        try {
            serial = new String(Files.readAllBytes(Paths.get("/etc/machine-id")), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            try {
                serial = InetAddress.getLocalHost().getHostName();
            } catch (IOException ex) {
                serial = System.getProperty("user.name");
            }
        }
        return UUID.nameUUIDFromBytes(serial.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
