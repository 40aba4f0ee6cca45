package com.ralrino;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.springframework.core.env.Environment;

/**
 * The maker's server stand-in (stubs/server/server.py), started once for the tests of a JVM that is given its hosts
 * file (as surefire gives it), before the program, and stopped with the JVM. Its request log and mailbox are in a
 * temporary folder.
 */
public final class ServerStandIn {

    private static File data;

    private ServerStandIn() {
    }

    public static synchronized void start() throws IOException {
        if (data == null && System.getProperty("jdk.net.hosts.file") != null) {
            File folder = Files.createTempDirectory("callnote-server").toFile();
            Process server = new ProcessBuilder("/usr/bin/python3", "stubs/server/server.py", "--data", folder.getPath())
                    .redirectErrorStream(true).start();
            // Stops the server when the JVM ends, including after a failed test.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
            String started = output.readLine();
            // The first line must announce the port. Any other line, or the server ending at once,
            // fails the start.
            if (started == null || !started.startsWith("Callnote server stand-in on port")) {
                throw new IllegalStateException("The server stand-in did not start: " + started);
            }
            // Keeps reading the output, because a full pipe would stall the server.
            Thread drain = new Thread(() -> output.lines().forEach(System.out::println), "server-stand-in");
            drain.setDaemon(true);
            drain.start();
            data = folder;
        }
    }

    /** The calls the stand-in logged under that name (records/register, SendMessage...), their bodies as sent. */
    public static List<JSONObject> logged(String call) throws IOException {
        File log = new File(data, "requests.log");
        // Each line is one JSON object with "call" and "body". No log yet gives an empty list.
        return log.exists() ? FileUtils.readLines(log, StandardCharsets.UTF_8).stream().map(JSONObject::new)
                .filter(line -> call.equals(line.getString("call"))).map(line -> line.getJSONObject("body"))
                .collect(Collectors.toList()) : List.of();
    }

    /** The messages delivered to the contact address, as one mbox text. */
    public static String mailbox() throws IOException {
        File mailbox = new File(data, "mailbox");
        return mailbox.exists() ? FileUtils.readFileToString(mailbox, StandardCharsets.UTF_8) : "";
    }

    /** A setting of the stand-in's own (stubs/server/settings.properties). */
    public static String setting(String key) throws IOException {
        Properties settings = new Properties();
        // Read fresh on each call, relative to the working directory; a missing key gives null.
        try (InputStream input = new FileInputStream("stubs/server/settings.properties")) {
            settings.load(input);
        }
        return settings.getProperty(key);
    }

    /** Marks the call paid, as only a test may: the stand-in's billing answers unpaid until then. */
    public static void pay(String email, long callId) throws Exception {
        String server = RunningCallnote.bean(Environment.class)
                .resolvePlaceholders("${server.protocol}://${server.host}/${server.app.name}");
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/test/paid").openConnection();
        connection.setDoOutput(true);
        try (OutputStream output = connection.getOutputStream()) {
            output.write(new JSONObject().put("email", email).put("callId", callId).toString().getBytes(StandardCharsets.UTF_8));
        }
        // Any answer other than 200 counts as a refusal.
        if (connection.getResponseCode() != 200) {
            throw new IOException("The stand-in did not take the payment: " + connection.getResponseCode());
        }
    }

    /** Waits until the stand-in logged a call under that name whose body holds the text. */
    public static JSONObject awaitLogged(String call, String text) throws Exception {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (System.currentTimeMillis() < end) {
            for (JSONObject body : logged(call)) {
                // A substring match on the body's JSON text, so the text can be part of any key or
                // value.
                if (body.toString().contains(text)) {
                    return body;
                }
            }
            Thread.sleep(100);
        }
        // The failure message lists everything logged under that name.
        throw new AssertionError(call + " with " + text + " was not logged: " + logged(call));
    }
}
