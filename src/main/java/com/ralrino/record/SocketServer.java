/*
 * Listens on one port per instance and accepts TCP connections forever on its own thread. Each
 * accepted socket is handed to StreamProcessor, and its port is taken off ServerSocketsManager's
 * free list. The constructor binds and starts the thread itself, so creating an instance is enough
 * to begin listening, and a bind failure reaches the caller as IOException.
 */
package com.ralrino.record;

import com.ralrino.Constant;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketServer extends Thread {
    private StreamProcessor streamProcessor;
    private ServerSocketsManager serverSocketsManager;
    private ServerSocket serverSocket;
    private int port;

    private static final Logger LOGGER = Logger.getLogger(SocketServer.class);

    public SocketServer(int port, StreamProcessor streamProcessor, ServerSocketsManager serverSocketsManager) throws IOException {
        LOGGER.info("Created server socket for port " + port);
        this.streamProcessor = streamProcessor;

        serverSocket = new ServerSocket();
        this.serverSocketsManager = serverSocketsManager;
        this.port = port;

        // Relative weights for connection time, latency and bandwidth, so short connection time
        // ranks first and bandwidth last.
        serverSocket.setPerformancePreferences(3, 2, 1);
        // Address reuse only takes effect if it is set before bind, so this must stay ahead of the
        // next line.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        LOGGER.info("Bind server socket for port " + port);
        setName(Constant.SERVER_SOCKET_THREAD + "-" + port);

        start();
    }

    @Override
    public void run() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();

                LOGGER.info("Accepted connection for port " + port);

                // Linger on with a zero timeout makes close() reset the connection at once rather
                // than wait for unsent data.
                socket.setSoLinger(true, 0);
                socket.setReuseAddress(true);

                // An accept failure is only logged and the loop goes on, so the thread never ends.
                serverSocketsManager.removeFreePort(port);
                streamProcessor.addSocket(socket);

            } catch (IOException e) {
                LOGGER.error("Can't accept connection for port " + port, e);
            }
        }
    }
}
