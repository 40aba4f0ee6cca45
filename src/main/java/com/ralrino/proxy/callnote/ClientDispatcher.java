/*
 * Turns space-separated text commands into calls on the Skype connector, the static Skype API and
 * a shared call detector, and answers each command with one framed JSON line. dispatch splits the
 * input into a request id, a command name and URL-decoded parameters, then picks a branch by
 * case-insensitive name match. One of the responseOut helpers builds the reply, stores it in the
 * caller's recentData map under the command name, and prints it to the writer. Listeners
 * registered on request are kept in two maps keyed by listener id, so that exit can unregister
 * them. getRecentMessage replays the last reply kept in the static recentActions map for a
 * command, with the id rewritten.
 */
package com.ralrino.proxy.callnote;

import com.ralrino.proxy.Logger;
import com.ralrino.proxy.conversation.SettingsService;
import com.ralrino.proxy.conversation.SkypeCallAdapter;
import com.ralrino.proxy.conversation.SkypeCallDetector;
import com.ralrino.proxy.record.ChatMessagesRecorder;
import com.skype.Call;
import com.skype.CallListener;
import com.skype.ChatMessage;
import com.skype.NotAttachedException;
import com.skype.Profile;
import com.skype.Skype;
import com.skype.SkypeException;
import com.skype.User;
import com.skype.connector.Connector;
import com.skype.connector.ConnectorException;
import com.skype.connector.ConnectorListener;
import com.skype.connector.ConnectorMessageEvent;
import com.skype.connector.ConnectorStatusEvent;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ClientDispatcher {

    private static final Logger LOGGER = Logger.getLogger(ClientDispatcher.class);
    public static final String LOGGER_PATTERN = "%d{HH:mm:ss,SSS} [%t][%l] %p - %m%n";
    public static final String LOGGER_SIZE = "10MB";
    public static String logLevel = "DEBUG";
    /**
     * Shared by all instances and read by getRecentMessage, keyed by command name; every access in
     * this class synchronizes on the map itself.
     */
    public static Map<String, String> recentActions = new HashMap<String, String>();

    /**
     * Connector listeners that dispatch has registered, keyed by listener id; removeListeners
     * walks this map on exit.
     */
    private Map<String, ConnectorListener> connectListeners;
    /**
     * Call listeners registered through skype.addCallListener, keyed by the listener id given as
     * the first parameter.
     */
    private Map<String, CallListener> callListeners;

    /**
     * One detector per dispatcher. The constructor hands this same instance to the adapter and to
     * the chat recorder, so call and chat events feed the state that the detector and callTracker
     * commands read.
     */
    private SkypeCallDetector skypeCallDetector;
    private SkypeCallAdapter adapter;
    private ChatMessagesRecorder chatMessagesRecorder;

    /**
     * Prints the handshake line, which is the given prefix followed by READY and the frame
     * terminator. It locks the writer so the line cannot interleave with replies written by other
     * threads.
     */
    public static void writeBeginningMessage(String params, PrintWriter out) {
        synchronized (out) {
            out.println(params + "READY" + "<END_OF_MESSAGE>");
            out.flush();
        }
    }

    /**
     * Sends the BY frame to the main writer and, when one is present, also to the socket writer;
     * each write holds that writer's lock.
     */
    public static void beforeExit(PrintWriter out, PrintWriter socketOut) {
        LOGGER.debug("Start before exit");
        synchronized (out) {
            out.println("BY" + "<END_OF_MESSAGE>");
            out.flush();
        }
        // A null socket writer is allowed and is skipped, so only the main writer gets the goodbye
        // frame.
        if (socketOut != null) {
            synchronized (socketOut) {
                socketOut.println("BY" + "<END_OF_MESSAGE>");
                socketOut.flush();
            }
        }
        LOGGER.debug("End before exit");
    }

    /**
     * Builds empty listener maps and wires the adapter and recorder to one shared detector before
     * any command is dispatched.
     */
    public ClientDispatcher() {
        connectListeners = new HashMap<String, ConnectorListener>();
        callListeners = new HashMap<String, CallListener>();
        skypeCallDetector = new SkypeCallDetector();
        adapter = new SkypeCallAdapter(skypeCallDetector);
        chatMessagesRecorder = new ChatMessagesRecorder(skypeCallDetector);
    }

    /**
     * Sends an ERROR frame whose responseObject is the plain message string, not nested JSON. The
     * frame is also stored in recentData, so a later replay of this command returns the error.
     */
    public void responseError(PrintWriter out, String action, String message, String id, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseError(action, message, id) : {0}, {1}, {2}", action, message, id));
        JSONObject jo = new JSONObject();
        jo.put("timestamp", "" + new Date().getTime());
        jo.put("responseObject", message);
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "ERROR");

        // Each frame is a type prefix, an equals sign, the JSON text and the end marker. println
        // then adds a line separator after it.
        String responseStr = "ERROR=" + jo.toJSONString() + "<END_OF_MESSAGE>";
        LOGGER.debug(MessageFormat.format("responseError(action, message, id) responseStr : {0}", responseStr));
        // The reply is stored before it is written, each step under its own lock, so a replay can
        // find it even if the write blocks.
        synchronized (recentData) {
            recentData.put(action, responseStr);
        }
        synchronized (out) {
            out.println(responseStr);
            out.flush();
        }
    }

    /**
     * Builds the RESPONSE envelope. responseObject holds the inner object already serialized to a
     * string, so a reader has to parse that field a second time. timestamp is stored as a string
     * here.
     */
    private static String getResponseOutString(String action, JSONObject responseJsonObj, String id) {
        JSONObject jo = new JSONObject();
        jo.put("timestamp", "" + new Date().getTime());
        jo.put("responseObject", responseJsonObj.toJSONString());
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "RESPONSE");
        return "RESPONSE=" + jo.toJSONString() + "<END_OF_MESSAGE>";
    }

    /**
     * Records and then writes a RESPONSE frame for a JSON payload; the message, running-state and
     * connection helpers all funnel through here.
     */
    private void responseOut(PrintWriter out, String action, JSONObject responseJsonObj, String id, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseOut(action, responseJsonObj, id) : {0}, {1}, {2}", action, responseJsonObj, id));
        String responseStr = getResponseOutString(action, responseJsonObj, id);
        LOGGER.debug(MessageFormat.format("responseOut(action, responseJsonObj, id) responseStr : {0}", responseStr));
        synchronized (recentData) {
            recentData.put(action, responseStr);
        }
        // The writer is flushed both before and after the line, inside the same lock, so earlier
        // buffered output goes out first.
        synchronized (out) {
            out.flush();
            out.println(responseStr);
            out.flush();
        }
    }

    /**
     * Replies with a JSON array of user ids. Unlike getResponseOutString, timestamp goes in as a
     * number rather than a string.
     */
    private void responseOut(PrintWriter out, String action, String id, List<User> users, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseOut(action, id, users) : {0}, {1}, {2}", action, id, users));
        JSONObject jo = new JSONObject();
        jo.put("timestamp", new Date().getTime());
        JSONArray responseJsonObj = new JSONArray();
        for (User user : users) {
            responseJsonObj.add(user.getId());
        }
        jo.put("responseObject", responseJsonObj.toJSONString());
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "RESPONSE");
        String responseStr = "RESPONSE=" + jo.toJSONString() + "<END_OF_MESSAGE>";
        LOGGER.debug(MessageFormat.format("responseOut(action, id, users) responseStr : {0}", responseStr));
        synchronized (recentData) {
            recentData.put(action, responseStr);
        }
        synchronized (out) {
            out.println(responseStr);
            out.flush();
        }
    }

    /**
     * Writes a LISTENER frame to the given writer and does not store it in recentData. A message
     * event adds its raw message as EventData, and any other event is cast to a status event. A
     * caller must therefore pass one of those two connector event types, or the cast throws.
     */
    public void listenerOut(PrintWriter err, String action, EventObject event, String id) {
        LOGGER.debug(MessageFormat.format("listenerOut(action, event, id) : {0}, {1}, {2}", action, event, id));
        JSONObject jo = new JSONObject();
        if (event instanceof ConnectorMessageEvent) {
            ConnectorMessageEvent cmv = (ConnectorMessageEvent) event;
            jo.put("EventData", cmv.getMessage());
        } else {
            ConnectorStatusEvent csv = (ConnectorStatusEvent) event;
            jo.put("status", csv.getStatus().toString());
        }
        jo.put("timestamp", "" + new Date().getTime());
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "LISTENER");

        String responseStr = "LISTENER=" + jo.toJSONString() + "<END_OF_MESSAGE>";
        LOGGER.debug(MessageFormat.format("listenerOut(action, event, id) responseStr : {0}", responseStr));
        synchronized (err) {
            err.println(responseStr);
            err.flush();
        }
    }

    /**
     * Writes a LISTENER frame whose EventData is the call id; timestamp is numeric here, unlike in
     * the event variant.
     */
    public void listenerOut(PrintWriter err, String action, Call call, String id) {
        LOGGER.debug(MessageFormat.format("listenerOut(action, call, id) : {0}, {1}, {2}", action, call, id));
        JSONObject jo = new JSONObject();
        jo.put("EventData", call.getId());
        jo.put("timestamp", new Date().getTime());
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "LISTENER");

        String responseStr = "LISTENER=" + jo.toJSONString() + "<END_OF_MESSAGE>";
        LOGGER.debug(MessageFormat.format("listenerOut(action, call, id)  responseStr : {0}", responseStr));
        synchronized (err) {
            err.println(responseStr);
            err.flush();
        }
    }

    /**
     * Wraps the running flag as the string "true" or "false" under the message key.
     */
    private void responseIsRunningOut(PrintWriter out, String action, String id, String message, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseIsRunningOut(out, action, id, message)  responseStr : {0}, {1}, {2}", action, id, message));
        JSONObject jo = new JSONObject();
        jo.put("message", message);
        responseOut(out, action, jo, id, recentData);
    }

    /**
     * Adds access_status beside message so a client can tell a refused connection from an
     * available one.
     */
    private void responseConnectionOut(PrintWriter out, String action, String id, String message, String status, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseIsRunningOut(out, action, id, message, status)  responseStr : {0}, {1}, {2}, {3}", action, id, message, status));
        JSONObject jo = new JSONObject();
        jo.put("message", message);
        jo.put("access_status", status);
        responseOut(out, action, jo, id, recentData);
    }

    /**
     * Most commands reply through this, putting a single string (often "VOID") under message.
     */
    private void responseOut(PrintWriter out, String action, String id, String message, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseOut(out, action, id, message)  responseStr : {0}", action, id, message));
        JSONObject jo = new JSONObject();
        jo.put("message", message);
        responseOut(out, action, jo, id, recentData);
    }

    /**
     * Builds the placeholder reply used when there is nothing to replay. It is only returned and
     * is not recorded in any map.
     */
    private static String getNoResultMessage(String id, String action) {
        JSONObject jo = new JSONObject();
        jo.put("message", "NO_RESPONSE");
        return getResponseOutString(action, jo, id);
    }

    /**
     * Each participant is sent as the hex form of its UTF-8 bytes, so any characters survive the
     * JSON framing; an empty or null name becomes "".
     */
    private void responseOutParticipants(PrintWriter out, String action, String id, List<String> participants, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseOutParticipants(action, id, participants) : {0}, {1}, {2}", action, id, participants));
        JSONObject jo = new JSONObject();
        jo.put("timestamp", new Date().getTime());
        JSONArray responseJsonObj = new JSONArray();
        for (String participant : participants) {
            responseJsonObj.add(encodeToHexString(participant));
        }
        jo.put("responseObject", responseJsonObj.toJSONString());
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "RESPONSE");
        String responseStr = "RESPONSE=" + jo.toJSONString() + "<END_OF_MESSAGE>";
        LOGGER.debug(MessageFormat.format("responseOutParticipants(action, id, participants)  responseStr : {0}", responseStr));
        synchronized (recentData) {
            recentData.put(action, responseStr);
        }
        synchronized (out) {
            out.println(responseStr);
            out.flush();
        }
    }

    /**
     * Serializes each chat message as id, formatted time, and hex-encoded sender and content.
     */
    private void responseOutChatMessages(PrintWriter out, String action, String id, List<ChatMessage> chatMessages, Map<String, String> recentData) {
        LOGGER.debug(MessageFormat.format("responseOutChatMessages(action, id, chatMessages) : {0}, {1}, {2}", action, id, chatMessages));
        JSONObject jo = new JSONObject();
        jo.put("timestamp", new Date().getTime());
        JSONArray responseJsonArr = new JSONArray();
        // A new formatter per call, because SimpleDateFormat is not thread-safe. It uses the JVM
        // default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // A SkypeException on any message ends the loop. The messages already added are still sent
        // and no error frame is produced.
        try {
            for (ChatMessage chatMessage : chatMessages) {
                JSONObject cjo = new JSONObject();
                cjo.put("id", chatMessage.getId());
                cjo.put("time", dateFormat.format(chatMessage.getTime()));
                // The sender's toString output is what gets hex-encoded, not a separate id or name
                // field.
                cjo.put("sender", encodeToHexString(chatMessage.getSender().toString()));
                cjo.put("content", encodeToHexString(chatMessage.getContent()));
                responseJsonArr.add(cjo);
            }
        } catch (SkypeException e) {
            LOGGER.error(e.getMessage(), e);
        }
        jo.put("responseObject", responseJsonArr.toJSONString());
        jo.put("id", id);
        jo.put("action", action);
        jo.put("type", "RESPONSE");
        String responseStr = "RESPONSE=" + jo.toJSONString() + "<END_OF_MESSAGE>";
        LOGGER.debug(MessageFormat.format("responseOutChatMessages(action, id, chatMessages) responseStr : {0}", responseStr));
        synchronized (recentData) {
            recentData.put(action, responseStr);
        }
        synchronized (out) {
            out.println(responseStr);
            out.flush();
        }
    }

    private Connector getInstance() {
        return Connector.getInstance();
    }

    /**
     * Splits only on runs of plain spaces. A leading space gives an empty first token, which then
     * becomes the id.
     */
    private String[] inputSplit(String input) {
        String delims = "[ ]+";
        String[] tokens = input.split(delims);
        return tokens;
    }

    /**
     * Tokens from the third on are parameters, each URL-decoded as UTF-8. A parameter can
     * therefore carry spaces as %20 or as '+'. For example, "7 connector.setApplicationName
     * My+App" yields the parameter "My App".
     */
    private List<String> getParams(String[] inputSplit) throws UnsupportedEncodingException {
        List<String> result = new ArrayList<String>();
        if (inputSplit.length > 2) {
            for (int i = 2; i < inputSplit.length; i++) {
                String param = inputSplit[i];
                param = URLDecoder.decode(param, "UTF-8");
                result.add(param);
            }
        }
        return result;
    }

    /**
     * Second token, trimmed, or "" when the input has only an id; an empty name matches no branch
     * except the prefix tests against "".
     */
    private String getCommandName(String[] inputSplit) {
        return (inputSplit.length > 1) ? inputSplit[1].trim() : "";
    }

    /**
     * First token, trimmed; this request id is echoed in the reply so the client can match
     * responses.
     */
    private String getId(String[] inputSplit) {
        return (inputSplit.length > 0) ? inputSplit[0].trim() : "";
    }

    /**
     * Only the text "true", ignoring case and surrounding spaces, counts as true. A missing, empty
     * or other value gives false, so "TRUE " is true and "yes" is false.
     */
    private boolean booleanValue(List<String> params, int index) {
        if (params.size() > (index)) {
            String val = params.get(index);
            return (!StringUtils.isEmpty(val) && Boolean.TRUE.toString().equals(val.toLowerCase().trim()));
        } else {
            return false;
        }
    }

    /**
     * Returns "" rather than null for a missing parameter, so downstream calls always get a
     * non-null string.
     */
    private String stringValue(List<String> params, int index) {
        if (params.size() > (index)) {
            return params.get(index);
        } else {
            return "";
        }
    }

    /**
     * Returns every parameter from index onward. An index past the end returns an empty list,
     * because the loop runs zero times.
     */
    private List<String> stringValues(List<String> params, int index) {
        List<String> result = new ArrayList<String>();
        if (params.size() >= (index)) {
            for (int i = index; i < params.size(); i++) {
                result.add(params.get(i));
            }
        }
        return result;
    }

    /**
     * A missing parameter yields 0. A non-numeric one throws NumberFormatException, which the
     * timeout branches turn into an ERROR frame.
     */
    private int intValue(List<String> params, int index) throws NumberFormatException {
        if (params.size() > index) {
            return Integer.valueOf(params.get(index));
        } else {
            return 0;
        }
    }

    /**
     * Handles one command line and returns 1 to keep going or 0 after exit. Most branches send
     * exactly one frame; the two chat.contains commands send none. Branches are tested in order
     * with case-insensitive startsWith. A longer name shares a prefix with a shorter one, so it
     * must either come first or the shorter test must be an exact match.
     */
    public int dispatch(String input, PrintWriter out, com.ralrino.proxy.callnote.ListenerWrapper listenerWrapper, Map<String, String> recentData, StringBuilder actionRef) {
        LOGGER.debug(MessageFormat.format("dispatch(input) : {0}", input));
        int result = 1;
        String[] inputSplit = inputSplit(input);
        String command = getCommandName(inputSplit);
        String id = getId(inputSplit);
        // Filled with "id:command" before any work, so even if the handler fails the caller can
        // pass it to getRecentMessage.
        actionRef.append(id).append(":").append(command);
        LOGGER.debug(MessageFormat.format("dispatch(input) id, command, : {0} : {1}, {2}", input, id, command));
        try {
            List<String> params = null;
            // A decoding failure aborts the command with an ERROR frame before any branch runs.
            try {
                params = getParams(inputSplit);
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(e.getMessage(), e);
                responseError(out, command, e.getMessage(), id, recentData);
                return result;
            }

            if (command.toUpperCase().startsWith("connector.getInstalledPath".toUpperCase())) {
                String iPath = getInstance().getInstalledPath();
                responseOut(out, command, id, iPath, recentData);
            } else if (command.toUpperCase().startsWith("connector.setDebug".toUpperCase())) {
                boolean isDebug = booleanValue(params, 0);
                try {
                    getInstance().setDebug(isDebug);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.setApplicationName".toUpperCase())) {
                String appName = stringValue(params, 0);
                getInstance().setApplicationName(appName);
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("connector.getApplicationName".toUpperCase())) {
                String appName = getInstance().getApplicationName();
                responseOut(out, command, id, appName, recentData);
            } else if (command.toUpperCase().startsWith("connector.getStatus".toUpperCase())) {

                // A null status is reported as an empty string instead of failing on toString.
                Connector.Status status = getInstance().getStatus();
                String statusStr = "";
                if (status != null) {
                    statusStr = status.toString();
                }

                responseOut(out, command, id, statusStr, recentData);
            } else if (command.toUpperCase().startsWith("connector.setConnectTimeout".toUpperCase())) {
                try {
                    int timeout = intValue(params, 0);
                    getInstance().setConnectTimeout(timeout);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (NumberFormatException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.getConnectTimeout".toUpperCase())) {
                int timeout = getInstance().getConnectTimeout();
                responseOut(out, command, id, "" + timeout, recentData);
            } else if (command.toUpperCase().startsWith("connector.setCommandTimeout".toUpperCase())) {
                try {
                    int timeout = intValue(params, 0);
                    getInstance().setCommandTimeout(timeout);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (NumberFormatException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.getCommandTimeout".toUpperCase())) {
                int timeout = getInstance().getCommandTimeout();
                responseOut(out, command, id, "" + timeout, recentData);
            } else if (command.toUpperCase().startsWith("connector.connect".toUpperCase())) {
                try {
                    Connector.Status status = getInstance().connect();
                    responseOut(out, command, id, ((status != null) ? status.toString() : ""), recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.dispose".toUpperCase())) {
                try {
                    getInstance().dispose();
                    responseOut(out, command, id, "VOID", recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.isRunning".toUpperCase())) {
                // If Skype is not attached, the exception is logged and the reply is "false"
                // rather than an error.
                boolean isRunning = false;
                try {
                    isRunning = Skype.isRunning();
                } catch (NotAttachedException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                responseIsRunningOut(out, command, id, "" + isRunning, recentData);
            } else if (command.toUpperCase().startsWith("connector.executeWithId".toUpperCase())) {
                String cmd = stringValue(params, 0);
                String header = stringValue(params, 1);
                try {
                    String exeStatus = getInstance().executeWithId(cmd, header);
                    responseOut(out, command, id, exeStatus, recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.executeWithoutTimeout".toUpperCase())) {
                String cmd = stringValue(params, 0);
                String header = stringValue(params, 1);
                try {
                    String exeStatus = getInstance().executeWithoutTimeout(cmd, header);
                    responseOut(out, command, id, exeStatus, recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.executeResponseHeaders".toUpperCase())) {
                String cmd = stringValue(params, 0);
                // All parameters after the command text are passed as expected response headers.
                // With only one parameter the header array is empty.
                List<String> headers = stringValues(params, 1);
                try {
                    String exeStatus = getInstance().execute(cmd, headers.toArray(new String[headers.size()]));
                    responseOut(out, command, id, exeStatus, recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.executeResponseWithHeader".toUpperCase())) {
                String cmd = stringValue(params, 0);
                String header = stringValue(params, 1);
                try {
                    String exeStatus = getInstance().execute(cmd, header);
                    responseOut(out, command, id, exeStatus, recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.executeOnly".toUpperCase())) {
                String cmd = stringValue(params, 0);
                try {
                    String exeStatus = getInstance().execute(cmd);
                    responseOut(out, command, id, exeStatus, recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.equalsIgnoreCase("connector.addConnectorListener")) {
                String listenerId = stringValue(params, 0);
                ConnectorListener listener = new ProxyConnectorListener(listenerId, listenerWrapper);
                try {
                    getInstance().addConnectorListener(listener);
                    // The listener is kept only after registration succeeds, so the map holds what
                    // the connector accepted.
                    connectListeners.put(listenerId, listener);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("skype.addCallListener".toUpperCase())) {
                String listenerId = stringValue(params, 0);
                CallListener listener = new ProxyCallListener(listenerId, listenerWrapper);
                try {
                    Skype.addCallListener(listener);
                    callListeners.put(listenerId, listener);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.equalsIgnoreCase("connector.addConnectorListenerCheckAttached")) {
                boolean checkAttached = booleanValue(params, 0);
                // These two variants key the listener by the request id, not by a parameter, so a
                // later remove must pass the request id.
                ConnectorListener listener = new ProxyConnectorListener(id, listenerWrapper);
                try {
                    getInstance().addConnectorListener(listener, checkAttached);
                    connectListeners.put(id, listener);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.addConnectorListenerCheckAttachedIsSynchronous".toUpperCase())) {
                boolean checkAttached = booleanValue(params, 0);
                boolean isSync = booleanValue(params, 1);
                ConnectorListener listener = new ProxyConnectorListener(id, listenerWrapper);
                try {
                    getInstance().addConnectorListener(listener, checkAttached, isSync);
                    connectListeners.put(id, listener);
                    responseOut(out, command, id, "VOID", recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.removeConnectorListener".toUpperCase())) {
                // Replies VOID whether or not the listener id was known, so removing an unknown id
                // is not an error.
                String listenerId = stringValue(params, 0);
                if (connectListeners.containsKey(listenerId)) {
                    getInstance().removeConnectorListener(connectListeners.get(listenerId));
                    responseOut(out, command, id, "VOID", recentData);
                } else {
                    responseOut(out, command, id, "VOID", recentData);
                }
            } else if (command.toUpperCase().startsWith("connector.setStringProperty".toUpperCase())) {
                String strPropName = stringValue(params, 0);
                String strPropVal = stringValue(params, 1);
                getInstance().setStringProperty(strPropName, strPropVal);
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("connector.getStringProperty".toUpperCase())) {
                String strPropName = stringValue(params, 0);
                String strPropVal = getInstance().getStringProperty(strPropName);
                responseOut(out, command, id, strPropVal, recentData);
            } else if (StringUtils.startsWithIgnoreCase(command, "skype.allActiveCallsLength")) {
                try {
                    Call[] calls = Skype.getAllActiveCalls();
                    int callsCount = 0;
                    if (calls != null) {
                        callsCount = calls.length;
                    }
                    responseOut(out, command, id, "" + callsCount, recentData);
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (StringUtils.startsWithIgnoreCase(command, "skype.inProgressCallsLength")) {
                // Sizes of the detector's own call lists, which can differ from the live
                // active-call count above.
                responseOut(out, command, id, "" + skypeCallDetector.getInProgressCalls().size(), recentData);
            } else if (StringUtils.startsWithIgnoreCase(command, "skype.processedCallsLength")) {
                responseOut(out, command, id, "" + skypeCallDetector.getProcessedCalls().size(), recentData);
            } else if (command.toUpperCase().startsWith("skype.getProfileFullName".toUpperCase())) {
                try {
                    // The name is hex-encoded, and a null profile name becomes "" through
                    // encodeToHexString.
                    String skypeName = getSkypeName();
                    skypeName = encodeToHexString(skypeName);
                    LOGGER.debug("id: " + id + " skype.getProfileFullName name is:" + skypeName);
                    responseOut(out, command, id, skypeName, recentData);
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("skype.setDaemon".toUpperCase())) {
                // Echoes the flag that was applied as the reply text.
                boolean daemon = booleanValue(params, 0);
                Skype.setDaemon(daemon);
                responseOut(out, command, id, "" + daemon, recentData);
            } else if (command.toUpperCase().startsWith("connector.sendProtocol".toUpperCase())) {
                try {
                    getInstance().execute("PROTOCOL 9999", "PROTOCOL ");
                    responseOut(out, command, id, "VOID", recentData);
                } catch (ConnectorException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }
            } else if (command.toUpperCase().startsWith("chat.containsConversationUsers".toUpperCase()) || command.toUpperCase().startsWith("chat.containsAllConversationUsers".toUpperCase())) {
                // These commands are accepted but get no response
            } else if (command.toUpperCase().startsWith("detector.RecorderInitialized".toUpperCase())) {
                skypeCallDetector.recorderInitialized();
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("detector.RecorderOnStop".toUpperCase())) {
                skypeCallDetector.onStop();
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("detector.addCallListenerListener".toUpperCase())) {
                try {
                    // The adapter is registered at most once, however often this command arrives.
                    // A failure is only logged and the reply is still VOID.
                    if (!Skype.isCallListenerRegistered(adapter)) {
                        Skype.addCallListener(adapter);
                    }
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("detector.addChatMessageListener".toUpperCase())) {
                try {
                    // Unlike the call adapter, no registration check is made before adding the
                    // recorder.
                    Skype.addChatMessageListener(chatMessagesRecorder);
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                }
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("detector.processAllCalls".toUpperCase())) {
                skypeCallDetector.processAllCalls();
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("callTracker.addChatMessage".toUpperCase())) {

                // Replies with the ids of the detector's current conversation users.
                try {
                    List<User> users = skypeCallDetector.getConversationUsers();
                    responseOut(out, command, id, users, recentData);
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                }

            } else if (command.toUpperCase().startsWith("callTracker.reset".toUpperCase())) {
                skypeCallDetector.getCallTracker().reset();
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("callTracker.setInprogress".toUpperCase())) {
                // A missing or non-"true" parameter sets the flag to false.
                boolean isProgress = booleanValue(params, 0);
                skypeCallDetector.getCallTracker().setInprogress(isProgress);
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("callTracker.finish".toUpperCase())) {
                skypeCallDetector.getCallTracker().finish();
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("callTracker.getParticipants".toUpperCase())) {
                List<String> participants = skypeCallDetector.getCallTracker().getParticipants();
                responseOutParticipants(out, command, id, participants, recentData);
            } else if (command.toUpperCase().startsWith("callTracker.getChatMessages".toUpperCase())) {
                List<ChatMessage> chatMessages = skypeCallDetector.getCallTracker().getChatMessages();
                responseOutChatMessages(out, command, id, chatMessages, recentData);
            } else if (command.toUpperCase().startsWith("detector.connectBlock".toUpperCase())) {

                // Sets up the whole session in one command: debug off, daemon on, protocol and
                // application name sent, both timeouts set to 3000, the adapter and chat recorder
                // attached, and the detector marked connected. Any Skype or connector failure
                // stops at that step. The reply then carries message "false" and status REFUSED,
                // and the steps already taken stay in effect.
                String appName = stringValue(params, 0);
                boolean isConnected = false;
                // Status stays API_AVAILABLE unless one of the two catch blocks replaces it with
                // REFUSED.
                String status = Connector.Status.API_AVAILABLE.toString();
                try {
                    Skype.setDebug(false);
                    Skype.setDaemon(true);
                    getInstance().execute("PROTOCOL 9999", "PROTOCOL ");
                    getInstance().setApplicationName(appName);
                    getInstance().setConnectTimeout(3000);
                    getInstance().setCommandTimeout(3000);
                    if (!Skype.isCallListenerRegistered(adapter)) {
                        Skype.addCallListener(adapter);
                    }
                    Skype.addChatMessageListener(chatMessagesRecorder);
                    skypeCallDetector.setConnected(true);
                    isConnected = true;
                } catch (SkypeException e) {
                    status = Connector.Status.REFUSED.toString();
                    LOGGER.error(e.getMessage(), e);
                } catch (ConnectorException e) {
                    status = Connector.Status.REFUSED.toString();
                    LOGGER.error(e.getMessage(), e);
                }
                responseConnectionOut(out, command, id, "" + isConnected, status, recentData);
            } else if (command.toUpperCase().startsWith("service.setServiceSettings".toUpperCase())) {
                // Parameters by position are the message-send flag, the chat-recording flag and
                // the notification text. Missing ones become false, false and "". They overwrite
                // static settings that apply process-wide.
                boolean isMessageSend = booleanValue(params, 0);
                boolean isRecordChat = booleanValue(params, 1);
                String notifyCallRecording = stringValue(params, 2);

                SettingsService.messageSend = isMessageSend;
                SettingsService.recordChat = isRecordChat;
                SettingsService.notifyCallRecording = notifyCallRecording;

                initLogger();

                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("callTracker.addParticipants".toUpperCase())) {
                // Every parameter is added as a participant in the order given; with no parameters
                // nothing is added.
                for (String param : params) {
                    skypeCallDetector.getCallTracker().addParticipant(param);
                }
                responseOut(out, command, id, "VOID", recentData);
            } else if (command.toUpperCase().startsWith("detector.hasConversationBlock".toUpperCase())) {
                // Decides whether a conversation is going on. Any active call counts, but once the
                // detector has processed calls, an active call counts only if some call is still
                // in progress. Example: 1 active, 2 processed, 0 in progress gives false; 1
                // active, 0 processed gives true; 0 active always gives false.
                int callsCount = 0;
                try {
                    Call[] calls = Skype.getAllActiveCalls();
                    if (calls != null) {
                        callsCount = calls.length;
                    }
                } catch (SkypeException e) {
                    LOGGER.error(e.getMessage(), e);
                    responseError(out, command, e.getMessage(), id, recentData);
                    // Returns early so the failed lookup does not also send a result frame.
                    return result;
                }
                boolean hasActiveCalls = callsCount > 0;
                boolean hasProcessedCalls = skypeCallDetector.getProcessedCalls().size() > 0;
                boolean hasInProgressCalls = skypeCallDetector.getInProgressCalls().size() > 0;
                boolean hasConversation = hasActiveCalls;
                if (hasConversation && hasProcessedCalls) {
                    hasConversation = hasInProgressCalls;
                }
                responseOut(out, command, id, "" + hasConversation, recentData);
            } else if (command.toUpperCase().startsWith("exit".toUpperCase())) {
                result = 0;
                skypeCallDetector.setConnected(false);
                removeListeners();
                responseOut(out, command, id, "VOID", recentData);
            }

        } catch (Throwable e) {
            LOGGER.error(e.getMessage(), e);
            responseError(out, command, e.getMessage(), id, recentData);
        }
        return result;
    }

    /**
     * Returns null when there is no profile. Otherwise it returns the full name, or the profile id
     * when the name is null, empty or whitespace.
     */
    private String getSkypeName() throws SkypeException {
        Profile profile = Skype.getProfile();
        if (profile == null) {
            return null;
        }
        return StringUtils.defaultIfBlank(profile.getFullName(), profile.getId());
    }

    /**
     * Bridges connector events to the client. Only status changes are forwarded, tagged with the
     * id it was created with; sent and received messages are ignored.
     */
    public class ProxyConnectorListener implements ConnectorListener {

        private String id;
        private ListenerWrapper listenerWrapper;

        public ProxyConnectorListener(String id, ListenerWrapper listenerWrapper) {
            this.id = id;
            this.listenerWrapper = listenerWrapper;
        }

        public String getId() {
            return id;
        }

        public void messageReceived(ConnectorMessageEvent connectorMessageEvent) {

        }

        public void messageSent(ConnectorMessageEvent connectorMessageEvent) {

        }

        /**
         * Forwards the status under the action name statusChanged through the wrapper.
         */
        public void statusChanged(ConnectorStatusEvent connectorStatusEvent) {
            listenerWrapper.listenerOut("statusChanged", connectorStatusEvent, getId());
        }

    }

    /**
     * Forwards both incoming and outgoing calls to the wrapper as LISTENER events, naming them
     * callReceived and callMaked and tagging them with this listener's id.
     */
    public class ProxyCallListener implements CallListener {

        private String id;
        private ListenerWrapper listenerWrapper;

        public ProxyCallListener(String id, ListenerWrapper listenerWrapper) {
            this.id = id;
            this.listenerWrapper = listenerWrapper;
        }

        public String getId() {
            return id;
        }

        @Override
        public void callReceived(Call receivedCall) throws SkypeException {
            listenerWrapper.listenerOut("callReceived", receivedCall, getId());
        }

        @Override
        public void callMaked(Call makedCall) throws SkypeException {
            listenerWrapper.listenerOut("callMaked", makedCall, getId());
        }
    }

    /**
     * Unregisters one stored connector listener. Errors are logged and swallowed so that
     * removeListeners can go on to the rest.
     */
    private void removeConnectorListener(String listenerId) {
        if (connectListeners.containsKey(listenerId)) {
            try {
                getInstance().removeConnectorListener(connectListeners.get(listenerId));
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Detaches the shared chat recorder; failures are only logged.
     */
    private void removeChatListeners() {
        if (chatMessagesRecorder != null) {
            try {
                Skype.removeChatMessageListener(chatMessagesRecorder);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Unregisters one stored call listener, logging any failure instead of throwing.
     */
    private void removeCallListener(String listenerId) {
        if (callListeners.containsKey(listenerId)) {
            try {
                Skype.removeCallListener(callListeners.get(listenerId));
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Removes every connector listener, then every call listener, then the chat recorder. The maps
     * keep their entries afterward.
     */
    private void removeListeners() {
        for (String id : connectListeners.keySet()) {
            removeConnectorListener(id);
        }
        for (String id : callListeners.keySet()) {
            removeCallListener(id);
        }
        removeChatListeners();
    }

    /**
     * Returns upper-case hex with two characters per byte, or "" for null or empty input.
     */
    public String toHexString(byte bytes[]) {
        if (bytes != null && bytes.length > 0) {
            return DatatypeConverter.printHexBinary(bytes);
        } else {
            return "";
        }
    }

    /**
     * Reverses toHexString. The input must have an even length and hex digits only, or the parse
     * throws IllegalArgumentException.
     */
    public byte[] toByteArray(String s) {
        return DatatypeConverter.parseHexBinary(s);
    }

    /**
     * Hex-encodes the UTF-8 bytes of the text, so "Hi" becomes "4869". Null or empty text returns
     * "" without encoding.
     */
    public String encodeToHexString(String str) {
        byte[] bytes = new byte[0];
        if (!StringUtils.isEmpty(str)) {
            try {
                bytes = str.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.error(e.getMessage(), e);
            }
            return toHexString(bytes);
        }
        return "";
    }

    private void initLogger() {
        if (Logger.noLog) {
            return;
        }
    }

    /**
     * Expects actionRef in the form "id:command", as dispatch fills it, and never returns null.
     */
    public static String getRecentMessage(String actionRef) {
        // Returns the last response recorded for the command, with its id replaced by the requested one
        String[] aRef = actionRef.split(":");
        // Example: "12:connector.getStatus" with a stored frame containing "id":"5" returns that
        // frame with "id":"12" in its place.
        if (aRef.length > 1) {
            String id = aRef[0];
            String command = aRef[1];

            // The placeholder is the default, so an unknown command or an unexpected stored format
            // still yields a valid RESPONSE frame.
            String result = getNoResultMessage(id, command);
            LOGGER.info("Try to send recent value for Id:" + id + " command:" + command);
            synchronized (recentActions) {
                if (recentActions.containsKey(command)) {
                    String jsonStr = recentActions.get(command);
                    // Finds the first "id":" in the stored text and keeps everything up to and
                    // including it. The requested id is then inserted there.
                    String idToken = "\"id\":\"";
                    int idIndex = jsonStr.indexOf(idToken);
                    if (idIndex >= 0) {
                        String firstStr = jsonStr.substring(0, idIndex + idToken.length()) + id;
                        String secondStr = jsonStr.substring(idIndex + idToken.length());
                        // Skips past the old id value up to its closing quote and appends the
                        // rest. Without a closing quote the placeholder is returned instead.
                        int secondIndex = secondStr.indexOf("\"");
                        if (secondIndex >= 0) {
                            secondStr = secondStr.substring(secondIndex);
                            result = firstStr + secondStr;
                        }
                    }
                }
            }
            return result;
        } else {
            // Without a colon the whole reference is used as both id and command of the
            // placeholder.
            return getNoResultMessage(actionRef, actionRef);
        }
    }

}
