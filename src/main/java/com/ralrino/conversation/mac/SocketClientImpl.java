package com.ralrino.conversation.mac;

import com.ralrino.Constant;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.List;

import org.apache.directory.daemon.AvailablePortFinder;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("socketProxyClient")
@Scope("singleton")
public class SocketClientImpl extends RuntimeClientImpl  {

    public static final String SOCKET_ADDRESS = "127.0.0.1";

    private InputStream socketIn;
    private PrintWriter socketOut;
    private Socket socket;

    /**
     * Keeps the configured port if it is free. Otherwise it finds the next free port above it and
     * stores that back into the shared static Constant.MAC_PROXY_PORT, which the launch arguments
     * and the socket connection both read.
     */
    private int initPort() {
        if (AvailablePortFinder.available(Constant.MAC_PROXY_PORT)) {
            return Constant.MAC_PROXY_PORT;
        } else {
            Constant.MAC_PROXY_PORT = AvailablePortFinder.getNextAvailable(Constant.MAC_PROXY_PORT + 1);
            return Constant.MAC_PROXY_PORT;
        }
    }

    @Override
    protected String[] getJarArgs(File util) throws IOException {
        return new String[]{"java", "-jar", util.getCanonicalPath(),
                "proxy_listen_port=" + Constant.MAC_PROXY_PORT + ":\"" + getLogFilePath() + "\""};
    }

    @Override
    protected String[] getProxyArgs(File util) throws IOException {
        return new String[]{util.getCanonicalPath(), "1.6", "1.6",
                "proxy_listen_port=" + Constant.MAC_PROXY_PORT + ":\"" + getLogFilePath() + "\""};
    }

    @Override
    public void init() throws MacClientException {
        // Must run before super.init() so the launch arguments carry the chosen port.
        initPort();
        super.init();
    }

    @Override
    public boolean isReady() {
        // A failed connection turns a ready proxy into a not-ready result.
        boolean result = super.isReady();
        if (result) {
            try {
                socket = new Socket(SOCKET_ADDRESS, Constant.MAC_PROXY_PORT);
                socketIn = socket.getInputStream();
                // PrintWriter auto-flush applies only to println, printf and format, so
                // writeExecutionMessage flushes after write.
                socketOut = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                result = false;
                LOGGER.error(e.getMessage(), e);
            }
        }
        return result;
    }

    @Override
    public void destroy() {
        // The process is killed before the socket is closed; an already closed socket is skipped.
        super.destroy();
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    @Override
    protected void writeExecutionMessage(String commandStr) throws IOException {
        socketOut.write(commandStr);
        socketOut.flush();

    }

    @Override
    protected void readExecutionMessage(boolean waitACycle, int id, String command) throws ParseException, MacClientException {
        consoleParser.parseResponse(socketIn, waitACycle, null, id, command);
    }

    @Override
    public JSONObject executeCommand(String command, List<String> params, boolean waitResult) throws MacClientException {
        return super.executeCommand(command, params, waitResult);
    }
}
