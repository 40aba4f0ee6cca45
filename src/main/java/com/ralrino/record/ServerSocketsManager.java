/*
 * Tracks which listening ports are free to accept a new audio connection, plus one flag for the
 * microphone port. init opens a SocketServer for each configured port and lists only those that
 * bind as free, then opens one for the microphone port, which never goes into the list.
 * SocketServer threads remove a port when a client connects, and addFreePort puts it back or, for
 * the microphone port, clears the flag. getMicPort hands the microphone port out once until that
 * flag is cleared again.
 */
package com.ralrino.record;

import com.ralrino.Constant;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ServerSocketsManager {
    private static final Logger LOGGER = Logger.getLogger(ServerSocketsManager.class);

    /**
     * Set by getMicPort and cleared by setMicUsed(false) or addFreePort(MIC_PORT); volatile so
     * accept threads and callers see the latest value.
     */
    volatile boolean micUsed = false;

    final List<Integer> freePorts = Collections.synchronizedList(new ArrayList<>());

    public void setMicUsed(boolean micUsed) {
        this.micUsed = micUsed;
    }

    /**
     * Two calls in a row return MIC_PORT and then -1, until something clears the flag.
     */
    public synchronized int getMicPort() {
        if (micUsed) {
            return -1;
        } else {
            micUsed = true;
            return Constant.MIC_PORT;
        }
    }

    public void addFreePort(int port) {
        synchronized (freePorts) {
            // Returning the microphone port only clears the flag, so the free list never holds it.
            if (port == Constant.MIC_PORT) {
                micUsed = false;
                return;
            }
            // The contains check keeps each port in the list at most once.
            if (!freePorts.contains(port)) {
                freePorts.add(port);
            }
        }
    }

    public void removeFreePort(int port) {
        synchronized (freePorts) {
            int index = freePorts.indexOf(port);
            if (index != -1) {
                freePorts.remove(index);
            }
        }
    }

    public int getFreePort() {
        synchronized (freePorts) {
            if (freePorts.size() != 0) {
                // The head is read but not removed, so calls made before a client connects on that
                // port all return the same port.
                int port = freePorts.get(0);
                LOGGER.info("Get available port " + port);
                return port;
            } else {
                throw new RuntimeException("There are no available ports!");
            }
        }
    }

    public int getFreePortCount() {
        synchronized (freePorts) {
            return freePorts.size();
        }
    }

    public void init(StreamProcessor streamProcessor) {
        for (int port : Constant.PORTS) {
            try {
                // The constructor binds and starts the accept thread, so a port is listed as free
                // only if its bind succeeded.
                new SocketServer(port, streamProcessor, this);
                addFreePort(port);
            } catch (IOException e) {
                LOGGER.error("Can't create server socket", e);
            }
        }

        try {
            new SocketServer(Constant.MIC_PORT, streamProcessor, this);
        } catch (IOException e) {
            LOGGER.error("Can't create microphone server socket", e);
        }
    }
}
