/*
 * Runs the packaged proxy jar as a child process on the bus of a SkypeStandIn and speaks its line
 * protocol. Each request is written to stdin as an id, a space and the command. Each answer is one
 * stdout line whose JSON sits between the first '=' and "<END_OF_MESSAGE>". The fields in, out and
 * id are set by the first test and shared by answer, message and array. Listener events go to
 * standard error, which is redirected into a file the test polls. The second test drives
 * Proxy.DispatchListener alone on a loopback socket.
 */
package com.ralrino.proxy.callnote;

import static com.ralrino.conversation.mac.MacClient.decodeHexString;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ralrino.conversation.mac.SkypeStandIn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

/**
 * The Skype proxy program by itself, as the README runs it, on the session bus of the Skype stand-in
 */
class ProxyTest {

    private PrintWriter in;
    private BufferedReader out;
    /**
     * Counts requests; answer pre-increments it, so the first command gets id 1.
     */
    private int id;

    @Test
    void followsACallWithTwoPartnersAndItsChat() throws Exception {
        assumeTrue(SkypeStandIn.HAS_NATIVE_LIBRARY);
        try (SkypeStandIn skype = new SkypeStandIn("ann", "Ann Smith")) {
            File listeners = new File("target/callnote_proxy_listeners.txt");
            // Standard error goes to a file, where the listener's events are looked for rather
            // than on stdout.
            Process proxy = new ProcessBuilder("java", "-jar", "target/MacSkypeProxy-1.0.jar",
                    "proxy_listen_port=0:\"target/callnote_proxy.log\"").redirectError(listeners).start();
            try {
                in = new PrintWriter(proxy.getOutputStream(), true);
                out = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
                // The proxy's first line signals readiness before any command is sent.
                assertEquals(" Params:0READY<END_OF_MESSAGE>", out.readLine());
                // the listener hears Skype attach under the id of the command that added it
                assertEquals("VOID", message("connector.addConnectorListenerCheckAttached true"));
                // The listener added by the first command (id 1) reports ATTACHED under that id.
                waitFor(() -> FileUtils.readFileToString(listeners, StandardCharsets.UTF_8)
                        .contains("\"id\":\"1\",\"type\":\"LISTENER\",\"status\":\"ATTACHED\""));
                assertEquals("true", message("connector.isRunning"));
                // Strings from the proxy arrive hex-encoded and are turned back with
                // MacClient.decodeHexString.
                assertEquals("Ann Smith", decodeHexString(message("skype.getProfileFullName")));
                assertEquals("true", message("detector.connectBlock Callnote"));
                message("service.setServiceSettings false true");
                message("detector.RecorderInitialized");

                skype.play("call bob carol");
                // After "call bob carol" the count of calls in progress is expected to reach "2";
                // after "end" it returns to "0".
                waitFor(() -> message("skype.inProgressCallsLength").equals("2"));
                Set<String> partners = new HashSet<>();
                // getParticipants answers a JSON array of hex-encoded names.
                for (Object partner : array("callTracker.getParticipants")) {
                    partners.add(decodeHexString((String) partner));
                }
                assertEquals(Set.of("bob", "carol"), partners);
                skype.play("chat bob Hello Ann");
                waitFor(() -> array("callTracker.getChatMessages").size() == 1);
                skype.play("chat ann Hi both");
                waitFor(() -> array("callTracker.getChatMessages").size() == 2);
                List<String> chat = new ArrayList<>();
                for (Object line : array("callTracker.getChatMessages")) {
                    JSONObject message = (JSONObject) line;
                    // Each chat message is a JSON object whose sender and content are both
                    // hex-encoded.
                    chat.add(decodeHexString((String) message.get("sender")) + ": "
                            + decodeHexString((String) message.get("content")));
                }
                assertEquals(List.of("bob: Hello Ann", "ann: Hi both"), chat);

                skype.play("end");
                waitFor(() -> message("skype.inProgressCallsLength").equals("0"));
                // "exit" makes the proxy end, so waitFor returns; the finally block's destroy ends
                // it as well when an assertion fails earlier.
                message("exit");
                proxy.waitFor();
            } finally {
                proxy.destroy();
            }
        }
    }

    @Test
    void aClientWhoseConnectionIsResetIsLetGo() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), socket.getLocalPort())) {
            // The listener gets the accepted server side of the loopback connection and runs as
            // its own thread.
            Proxy.DispatchListener listener = new Proxy.DispatchListener(socket.accept());
            // Daemon, so a listener that does not end cannot keep the test JVM alive.
            listener.setDaemon(true);
            listener.start();
            // A linger of 0 makes close reset the connection instead of closing it normally, so
            // the listener meets a reset.
            client.setSoLinger(true, 0);
            client.close();
            // The listener must finish within 5 seconds after the reset.
            listener.join(5000);
            assertFalse(listener.isAlive());
        }
    }

    /** Sends the command and reads its answer's responseObject */
    private String answer(String command) throws Exception {
        in.println(++id + " " + command);
        String line = out.readLine();
        // The JSON is the text between the first '=' and the end marker.
        JSONObject answer = (JSONObject) new JSONParser().parse(line.substring(line.indexOf('=') + 1,
                line.indexOf("<END_OF_MESSAGE>")));
        // The raw line is the failure message, so a mismatch shows what the proxy sent.
        assertEquals("" + id, answer.get("id"), line);
        assertEquals("RESPONSE", answer.get("type"), line);
        return (String) answer.get("responseObject");
    }

    private String message(String command) throws Exception {
        // responseObject is itself a JSON string; for plain commands it holds an object whose
        // "message" is the answer.
        return (String) ((JSONObject) new JSONParser().parse(answer(command))).get("message");
    }

    private JSONArray array(String command) throws Exception {
        // For list commands responseObject parses to a JSON array.
        return (JSONArray) new JSONParser().parse(answer(command));
    }

    private static void waitFor(Callable<Boolean> check) throws Exception {
        // 20-second deadline polled every 200 ms. Unlike CallApp.waitFor, it takes a Callable, so
        // checks may call message and array, which throw checked exceptions.
        long end = System.currentTimeMillis() + 20000;
        while (!check.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            Thread.sleep(200);
        }
    }
}
