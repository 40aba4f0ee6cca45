/*
 * Starts an external proxy program as a child process and talks to it over its standard streams:
 * commands go to stdin, replies are read from stdout and events from stderr. init() finds and
 * launches the program, and isReady() then waits for a READY line. After that, executeCommand()
 * and readEvents() hand the streams to the injected ConsoleParser. exit() sends an exit command,
 * kills the process and clears the process and stream fields, so a later init() starts a fresh
 * process. Subclasses can swap the launch arguments and the write and read steps.
 */
package com.ralrino.conversation.mac;

import com.ralrino.service.SettingService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

@Service("runtimeProxyClient")
@Scope("singleton")
public class RuntimeClientImpl implements ClientImplementor {

    protected static final Logger LOGGER = Logger.getLogger(MacClient.class);
    public static final long EXIT_TIMEOUT = 2000;
    public static final long INITIALIZATION_TIMEOUT = 60000;
    public static final long EVENT_DETECTOR_PERIOD = 100;
    public static final long EXIT_PERIOD = 1000;
    public static final long READY_ERROR_TIMEOUT = 1000;

    @Value("${mac.skype.proxy.dir}")
    private String clientDir;
    private InputStream consoleIs;
    private InputStream eventsIs;
    private OutputStream consoleOs;
    private Process proxyProcess;
    /**
     * Static counter shared by every instance, including subclass beans; nextActionId()
     * pre-increments it, so the first id is 1.
     */
    private static int actionId = 0;
    @Autowired
    private ScheduledExecutorService taskExecutor;
    @Autowired
    protected ConsoleParser consoleParser;
    @Autowired
    private SettingService settingService;

    /**
     * Launch arguments for the jar form; the last argument packs the listen port, here 0, and the
     * quoted log-file path into one token.
     */
    protected String[] getJarArgs(File util) throws IOException {
        return new String[]{"java",
                "-jar", util.getCanonicalPath(),
                "proxy_listen_port=0:\"" + getLogFilePath() + "\""};
    }

    /**
     * Native launch: the executable path, two fixed "1.6" arguments, and the same listen-port and
     * log-file token as the jar form.
     */
    protected String[] getProxyArgs(File util) throws IOException {
        return new String[]{util.getCanonicalPath(), "1.6", "1.6",
                "proxy_listen_port=0:\"" + getLogFilePath() + "\""};
    }

    /**
     * Tries four locations in order and uses the first that exists: the jar in the working
     * directory, the jar under clientDir, the native build output, then proxy.app in the working
     * directory. If none exists, it logs and returns without starting anything, and earlier fields
     * stay as they were.
     */
    @Override
    public void init() throws MacClientException {
        try {
            String jarName = "MacSkypeProxy-1.0.jar";
            File util = new File(jarName);
            String[] args = getJarArgs(util);
            if (!util.exists()) {
                util = new File(clientDir, jarName);
                args = getJarArgs(util);
            }

            if (!util.exists()) {
                util = new File("utils/MacSkypeProxy/build/dist/proxy.app/Contents/MacOS/proxy");
                args = getProxyArgs(util);
            }
            if (!util.exists()) {
                util = new File("proxy.app/Contents/MacOS/proxy");
                args = getProxyArgs(util);
            }
            LOGGER.info("Executing CLI : " + StringUtils.join(args, " "));
            if (!util.exists()) {
                LOGGER.error("Util does not exists");
                return;
            }

            // A process left from an earlier init is stopped first. Its streams are re-read so
            // exit() can write the exit command, and the pause gives it EXIT_PERIOD to go down
            // before a new one starts.
            if (proxyProcess != null && proxyProcess.isAlive()) {
                LOGGER.info("Client is alive. Will try to exit client");
                consoleIs = proxyProcess.getInputStream();
                eventsIs = proxyProcess.getErrorStream();
                consoleOs = proxyProcess.getOutputStream();
                consoleOs.flush();
                this.exit();
                try {
                    LOGGER.info("Client is alive. Wait exit client");
                    Thread.sleep(EXIT_PERIOD);
                } catch (InterruptedException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            proxyProcess = Runtime.getRuntime().exec(args);
            consoleIs = proxyProcess.getInputStream();
            eventsIs = proxyProcess.getErrorStream();
            consoleOs = proxyProcess.getOutputStream();
            consoleOs.flush();
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
            throw new MacClientException(e.getMessage());
        }
    }

    /**
     * Reads stdout on the executor with a handler that polls until the text ends with the
     * end-of-message marker, waiting at most INITIALIZATION_TIMEOUT ms. Ready is true if any
     * collected line contains "READY".
     */
    @Override
    public boolean isReady() {
        boolean ready = false;
        StreamHandler handler = new StreamHandler(consoleIs, true, null);

        Future future = taskExecutor.submit(handler);
        try {
            future.get(INITIALIZATION_TIMEOUT, TimeUnit.MILLISECONDS);
            List<String> readyStrings = handler.getLines();
            LOGGER.info("ReadyStrings size is :" + readyStrings.size());
            for (String readyString : readyStrings) {
                LOGGER.info("ReadyString is :" + readyString);
                if (readyString.contains("READY")) {
                    ready = true;
                }
            }
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            LOGGER.error("ERROR on read ready strings:" + e.getMessage(), e);
        } finally {
            // On timeout the task is still running; cancelling with interrupt makes the handler's
            // sleep throw, which stops its polling loop.
            if (!future.isDone()) {
                future.cancel(true);
            }
        }
        // When not ready, waits READY_ERROR_TIMEOUT and then makes one non-waiting read of stderr
        // on this thread, logging any complete message found there.
        if (!ready) {
            LOGGER.info("Going to wait a error response");
            try {
                Thread.sleep(READY_ERROR_TIMEOUT);
            } catch (InterruptedException e) {
                LOGGER.error(e.getMessage(), e);
            }
            handler = new StreamHandler(eventsIs, false, null);
            handler.run();
            List<String> readyErrorStrings = handler.getLines();
            if (readyErrorStrings != null) {
                LOGGER.info("ReadyErrorStrings size is :" + readyErrorStrings.size());
                if (!readyErrorStrings.isEmpty()) {
                    for (String readyString : readyErrorStrings) {
                        LOGGER.error(readyString);
                    }

                }
            }
        }
        return ready;
    }

    @Override
    public void destroy() {
        try {
            if (proxyProcess != null) {
                proxyProcess.destroy();
            }
        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * Does nothing when no stdin stream is held, and only logs write errors, so exit() always goes
     * on to destroy the process.
     */
    protected void writeExitMessage(String commandStr) {
        try {
            if (consoleOs != null) {
                consoleOs.write(commandStr.getBytes());
                consoleOs.flush();
            }
        } catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void exit() {
        if (proxyProcess != null && proxyProcess.isAlive()) {
            // The exit line has the form "<id> exit\r\n", e.g. "7 exit\r\n" for id 7.
            final int id = nextActionId();
            StringBuilder commandStr = new StringBuilder();
            commandStr.append("" + id)
                    .append(" ")
                    .append("exit")
                    .append("\r\n");
            writeExitMessage(commandStr.toString());
        }
        // The process is destroyed right after the exit line is written; waitFor then gives it up
        // to EXIT_TIMEOUT ms to end. isNotTimeOut stays true when the process is already gone.
        this.destroy();
        boolean isNotTimeOut = true;
        try {
            if (proxyProcess != null && proxyProcess.isAlive()) {
                isNotTimeOut = proxyProcess.waitFor(EXIT_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            LOGGER.error(e.getMessage(), e);
        }
        proxyProcess = null;
        LOGGER.info("Cli exited with status:" + (isNotTimeOut ? " NORMALLY" : " BY TIMEOUT"));
        consoleIs = null;
        eventsIs = null;
        consoleOs = null;

    }

    protected void writeExecutionMessage(String commandStr) throws IOException {
        consoleOs.write(commandStr.getBytes());
        consoleOs.flush();
    }

    protected void readExecutionMessage(boolean waitResult, int id, String command) throws ParseException, MacClientException {
        consoleParser.parseResponse(consoleIs, waitResult, null, id, command);
    }

    /**
     * Sends one line "<id> <command> <params>\r\n", lets the parser read the reply, then fetches
     * the reply by id and command. Each parameter is URL-encoded as UTF-8 and the results are
     * joined by spaces. For example, id 3, command "call" and params ["a b", "x&y"] give "3 call
     * a+b x%26y\r\n"; with no params the line is "3 call \r\n".
     */
    @Override
    public JSONObject executeCommand(String command, List<String> params, boolean waitResult) throws MacClientException {
        waitResult = true;
        final int id = nextActionId();

        final StringBuilder commandStr = new StringBuilder();
        commandStr.append("" + id)
                .append(" ")
                .append(command)
                .append(" ");

        if (params != null && !params.isEmpty()) {
            List<String> encodedParams = new ArrayList<>();
            for (String param : params) {
                try {
                    encodedParams.add(URLEncoder.encode(param, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new MacClientException(e.getMessage());
                }
            }
            commandStr.append(StringUtils.join(encodedParams, " "));
        }
        commandStr.append("\r\n");
        JSONObject responseJSON = null;
        try {
            writeExecutionMessage(commandStr.toString());
        } catch (Exception e) {
            throw new MacClientException(e.getMessage());
        }
        try {
            readExecutionMessage(waitResult, id, command);
        } catch (ParseException e) {
            throw new MacClientException(e.getMessage());
        }
        if (waitResult) {
            responseJSON = consoleParser.getResponse("" + id, command);
        }
        return responseJSON;
    }

    @Override
    public Map<String, JSONObject> readEvents(List<String> errorStrings) throws ParseException, MacClientException {
        return consoleParser.readEvents(eventsIs,errorStrings);
    }

    @Override
    public int nextActionId() {
        return ++actionId;
    }

    /**
     * Builds "<parent of the root log>/callnote_proxy.log"; the launch arguments pass this path to
     * the proxy.
     */
    protected String getLogFilePath() {
        return new StringBuilder().append(settingService.getRootLog().getParent())
                .append("/").append("callnote_proxy.log").toString();
    }
}
