package com.ralrino.conversation.mac;

import static com.ralrino.RunningCallnote.bean;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralrino.conversation.exceptions.SkypeConnectionException;
import com.ralrino.record.CallApp;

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
}
