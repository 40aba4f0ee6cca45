package com.ralrino.record;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Audio stream accepted on one of the audio ports
 */
public class AudioStream {
    private static final Logger LOGGER = Logger.getLogger(AudioStream.class);

    private final int port;
    private final InputStream inputStream;
    private final Socket socket;

    public AudioStream(int port, InputStream inputStream, Socket socket) {
        this.port = port;
        this.inputStream = inputStream;
        this.socket = socket;
    }

    /**
     * Closes the stream and its socket and gives the port back to the manager
     */
    public void close(ServerSocketsManager serverSocketsManager) {
        try {
            inputStream.close();
            socket.close();
        } catch (IOException e) {
            LOGGER.error("Can't close audio stream for port " + port, e);
        }
        serverSocketsManager.addFreePort(port);
    }
}
