/*
 * Checks the MacClient bean of the running program against a D-Bus session bus. The first test
 * needs no SkypeStandIn bus to be running, so the client reports nothing running and refuses
 * setConnectBlock with SkypeConnectionException. The second test opens a SkypeStandIn and restarts
 * the client with exit then init, so the new proxy attaches to that bus. It then plays a call
 * script and polls the client's call, participant and chat getters until each matches. Both tests
 * wait for isInitialized before querying.
 */
package com.ralrino.conversation.mac;

import static com.ralrino.RunningCallnote.bean;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ralrino.conversation.exceptions.SkypeConnectionException;
import com.ralrino.entities.Message;
import com.ralrino.record.CallApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The Skype proxy program, started by the Spring-made MacClient from target/MacSkypeProxy-1.0.jar
 */
class MacClientTest {

    @Test
    void startsTheProxyWhichFindsNoSkype() throws Exception {
        MacClient macClient = bean(MacClient.class);
        CallApp.waitFor(macClient::isInitialized);
        assertFalse(macClient.isSkypeRunning());
        assertThrows(SkypeConnectionException.class, () -> macClient.setConnectBlock("Callnote", null));
    }

    @Test
    void followsACallOfSkypeOnTheBus() throws Exception {
        // Skipped where os.arch is none of the x86 names in HAS_NATIVE_LIBRARY, since the proxy's
        // native library is missing there.
        assumeTrue(SkypeStandIn.HAS_NATIVE_LIBRARY);
        MacClient macClient = bean(MacClient.class);
        CallApp.waitFor(macClient::isInitialized);
        try (SkypeStandIn skype = new SkypeStandIn("ann", "Ann Smith")) {
            // a new proxy, which finds the bus that now runs
            macClient.exit();
            // The client first initialized while no bus was running, so exit followed by init
            // gives a proxy that finds the bus SkypeStandIn has just opened.
            macClient.init();
            assertTrue(macClient.isSkypeRunning());
            assertEquals("Ann Smith", macClient.getProfileFullName());
            macClient.setConnectBlock("Callnote", null);
            macClient.setServiceSettings(false, true, "");
            // The same setup steps that ProxyTest sends as raw commands (connectBlock,
            // setServiceSettings, RecorderInitialized), done before any call is played.
            macClient.detectorRecorderInitialized();

            skype.play("call bob carol");
            CallApp.waitFor(macClient::hasInProgressCalls);
            // Compared as a set, because the order of getParticipants is not asserted.
            CallApp.waitFor(() -> new HashSet<>(macClient.getParticipants()).equals(Set.of("bob", "carol")));
            skype.play("chat bob Hello Ann");
            // Each chat line is awaited before the next is played, so the list order below follows
            // play order.
            CallApp.waitFor(() -> macClient.getChatMessages().size() == 1);
            skype.play("chat ann Hi both");
            CallApp.waitFor(() -> macClient.getChatMessages().size() == 2);
            List<String> chat = new ArrayList<>();
            for (Message message : macClient.getChatMessages()) {
                chat.add(message.getSender() + ": " + message.getContent());
            }
            assertEquals(List.of("bob: Hello Ann", "ann: Hi both"), chat);

            skype.play("end");
            // After "end" the test waits until no call is in progress, then closing the
            // SkypeStandIn ends its input and the bus.
            CallApp.waitFor(() -> !macClient.hasInProgressCalls());
        } finally {
            // the proxy off the bus again, as the program started it
            macClient.exit();
            macClient.init();
        }
    }
}
