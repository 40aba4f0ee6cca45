/*
 * Runs a small HTTP server on the loopback address to catch the browser redirect that ends a
 * sign-in. The first getPort call binds it to a free port, which callers place in the redirect
 * URL. Each request then goes through handle, which passes it to the subclass's receive. handle
 * answers with the connected message if getAccessToken is non-blank afterwards, and the
 * disconnected message otherwise. close stops the listener when the bean is destroyed.
 */
package com.ralrino.service.account.authorisation;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerSocketProcessor;
import org.simpleframework.transport.connect.SocketConnection;

/**
 * Receives on this machine (http://localhost:port/...) the redirect a sign-in page ends with, takes the tokens it
 * brings and answers the browser with the connected or disconnected message.
 */
public abstract class HttpAuthContainer implements Container {

    private static final Logger LOGGER = Logger.getLogger(HttpAuthContainer.class);

    private String connectedMessage;
    private String disconnectedMessage;
    private SocketConnection connection;
    private int port;

    public abstract String getAccessToken();

    /**
     * Takes the tokens of a redirect, or clears them when the redirect brings none.
     */
    protected abstract void receive(Request request) throws IOException;

    /**
     * The port the redirect is received on, listening from the first call.
     */
    public synchronized int getPort() {
        if (connection == null) {
            try {
                connection = new SocketConnection(new ContainerSocketProcessor(this));
                // Port 0 lets the system choose a free port, which is read back from the address
                // connect returns. Binding to loopback keeps the listener off other network
                // interfaces.
                port = ((InetSocketAddress) connection.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))).getPort();
            } catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
        return port;
    }

    @Override
    public void handle(Request request, Response response) {
        try {
            // Errors from receive are only logged, so the browser still gets an answer. With no
            // token set, that answer is the disconnected message.
            receive(request);
        } catch (IOException | RuntimeException e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Closing the stream when the try ends finishes the response sent to the browser.
        try (PrintStream body = response.getPrintStream()) {
            response.setContentType("text/html; charset=utf-8");
            body.print(StringUtils.isNotBlank(getAccessToken()) ? getConnectedMessage() : getDisconnectedMessage());
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @PreDestroy
    public synchronized void close() throws IOException {
        if (connection != null) {
            connection.close();
        }
    }

    public String getConnectedMessage() {
        return connectedMessage;
    }

    public void setConnectedMessage(String connectedMessage) {
        this.connectedMessage = connectedMessage;
    }

    public String getDisconnectedMessage() {
        return disconnectedMessage;
    }

    public void setDisconnectedMessage(String disconnectedMessage) {
        this.disconnectedMessage = disconnectedMessage;
    }
}
