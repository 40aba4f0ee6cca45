package com.ralrino.conversation.mac;

import com.ralrino.record.CallApp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/**
 * The Skype stand-in (stubs/skype/skype.py) on a session bus of its own, at the address that the tests' environment
 * names (pom.xml), so the Skype proxy programs that the tests start reach it; it logs to target/skype.log.
 */
public final class SkypeStandIn implements AutoCloseable {

    /** skype-java-api has its native library (libskype_dbus_*.so) for x86 machines only */
    public static final boolean HAS_NATIVE_LIBRARY = Arrays.asList("amd64", "x86_64", "x86", "i386")
            .contains(System.getProperty("os.arch"));

    private final Process bus;
    private final OutputStream play;

    public SkypeStandIn(String handle, String fullName) throws Exception {
        String address = System.getenv("DBUS_SESSION_BUS_ADDRESS");
        Files.deleteIfExists(Path.of(address.substring("unix:path=".length())));
        Path config = Files.writeString(Path.of("target/skype-bus.conf"), "<busconfig><include>"
                + "/usr/share/dbus-1/session.conf</include><listen>" + address + "</listen></busconfig>");
        File log = new File("target/skype.log");
        bus = new ProcessBuilder("dbus-run-session", "--config-file=" + config, "--", "/usr/bin/python3",
                "stubs/skype/skype.py", handle, fullName).redirectErrorStream(true).redirectOutput(log).start();
        play = bus.getOutputStream();
        CallApp.waitFor(() -> read(log).contains("Skype runs"));
    }

    private static String read(File log) {
        try {
            return Files.readString(log.toPath());
        } catch (IOException e) {
            // A log not created yet reads as empty, so the wait keeps polling instead of failing.
            return "";
        }
    }

    /** Plays a line of the call: call, chat or end */
    public void play(String line) throws IOException {
        play.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        play.flush();
    }

    /** Skype quits at the end of its input, and the bus with it */
    @Override
    public void close() throws Exception {
        play.close();
        bus.waitFor();
    }
}
