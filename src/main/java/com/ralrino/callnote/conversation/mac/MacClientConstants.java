/*
 * Holds only compile-time constants: timeouts, a proxy port parameter key and log file names, two
 * line terminators, status words, field key names, event type and action names, dotted command
 * names, exit codes, a message marker and a timestamp pattern. With no methods and no mutable
 * state, nothing here depends on call order; code either implements the interface to use the names
 * unqualified or refers to them through it.
 */
package com.ralrino.callnote.conversation.mac;

/**
 * Every field of an interface is implicitly public, static and final, so the modifiers written on
 * each constant change nothing. String and int constants like these are inlined into the classes
 * that use them at compile time, so changing a value means recompiling those classes as well.
 */
public interface MacClientConstants {

	/**
	 * 30 * 1000 is folded to 30000 at compile time, six times TOOL_WAIT_TIMEOUT below.
	 */
	public static final int CONNECT_AND_COMMAND_TIMEOUT = 30 * 1000;
	public static final int TOOL_WAIT_TIMEOUT = 5000;
	/**
	 * Declared long, unlike the two int timeouts above, so assigning it to an int needs an
	 * explicit cast.
	 */
	public static final long WAIT_TIMEOUT = 7000;

	/**
	 * This is a parameter key, not a port number; the two log names below differ only by the temp_
	 * prefix.
	 */
	public static final String PARAM_PROXY_LISTEN_PORT = "proxy_listen_port";
	public static final String PROXY_LOG_NAME = "callnote_proxy.log";
	public static final String PROXY_TEMP_LOG_NAME = "temp_callnote_proxy.log";

	/**
	 * The Windows terminator is two characters, carriage return then line feed, while the Mac one
	 * is the single line feed, so splitting Windows text on the Mac terminator leaves a trailing
	 * carriage return on each line.
	 */
	public static final String OS_STRING_RETURN_WIN = "\r\n";
	public static final String OS_STRING_RETURN_MAC = "\n";

	/*=== Constants for return values as Strings ===*/
	public static final String READY = "READY";
	public static final String BY = "BY";
	public static final String ERROR = "ERROR";
	public static final String VOID = "VOID";
	public static final String RESPONSE = "RESPONSE";
	public static final String LISTENER = "LISTENER";
	public static final String VAR_RESPONSE_OBJ = "responseObject";
	public static final String VAR_MESSAGE = "message";
	public static final String VAR_ACCESS_STATUS = "access_status";
	/**
	 * VAR_MESSAGE_TYPE and EVENT_TYPE both hold "type", and VAR_ID and CHAT_M_ID both hold "id",
	 * so either name of a pair reads or writes the same key.
	 */
	public static final String VAR_MESSAGE_TYPE = "type";
	public static final String VAR_ACTION = "action";
	public static final String VAR_ID = "id";
	public static final String VAR_TIME = "timestamp";
	/**
	 * The error id is the text "-10", not a number, so it matches only that exact string.
	 */
	public static final String APP_ERROR_ID = "-10";
	public static final String APP_ERROR_ACTION = "Proxy";
	public static final String EVENT_TYPE = "type";
	public static final String EVENT_TYPE_CONNECTOR_MESSAGE_EVENT = "ConnectorMessageEvent";
	public static final String EVENT_TYPE_CONNECTOR_STATUS_EVENT = "ConnectorStatusEvent";
	public static final String EVENT_TYPE_CONNECTOR_STATUS = "status";
	public static final String EVENT_ACTION_MESSAGE_RECEIVED = "messageReceived";
	public static final String EVENT_ACTION_MESSAGE_SENT = "messageSent";
	public static final String EVENT_ACTION_STATUS_CHANGED = "statusChanged";
	public static final String EVENT_ACTION_CALL_RECEIVED = "callReceived";
	public static final String EVENT_ACTION_CALL_MAKED = "callMaked";
	public static final String EVENT_ACTION_CHAT_MESSAGE_SENT = "chatMessageSent";
	public static final String EVENT_ACTION_CHAT_MESSAGE_RECEIVED = "chatMessageReceived";
	/**
	 * EVENT_DATA is capitalised, unlike the other key names, and String comparison is case
	 * sensitive.
	 */
	public static final String EVENT_DATA = "EventData";
	public static final String CHAT_M_TIME = "time";
	public static final String CHAT_M_ID = "id";
	public static final String CHAT_M_SENDER = "sender";
	public static final String CHAT_M_CONTENT = "content";

	/**
	 * Command names are a namespace, a dot and an operation name; METHOD_EXIT is the only one with
	 * no namespace.
	 */
	public static final String METHOD_INSTALLED_PATH = "connector.getInstalledPath";
	public static final String METHOD_SET_DEBUG = "connector.setDebug";
	public static final String METHOD_SET_APPLICATION_NAME = "connector.setApplicationName";
	public static final String METHOD_GET_APPLICATION_NAME = "connector.getApplicationName";
	public static final String METHOD_GET_STATUS = "connector.getStatus";
	public static final String METHOD_SET_CONNECT_TIMEOUT = "connector.setConnectTimeout";
	public static final String METHOD_GET_CONNECT_TIMEOUT = "connector.getConnectTimeout";
	public static final String METHOD_SET_COMMAND_TIMEOUT = "connector.setCommandTimeout";
	public static final String METHOD_GET_COMMAND_TIMEOUT = "connector.getCommandTimeout";
	public static final String METHOD_CONNECT = "connector.connect";
	public static final String METHOD_DISPOSE = "connector.dispose";
	public static final String METHOD_ISRUNNING = "connector.isRunning";
	public static final String METHOD_EXECUTE = "connector.executeOnly";
	public static final String METHOD_EXECUTE_WITH_ID = "connector.executeWithId";
	public static final String METHOD_EXECUTE_WITHOUT_TIMEOUT = "connector.executeWithoutTimeout";
	public static final String METHOD_EXECUTE_RESPONSE_HEADER = "connector.executeResponseWithHeader";
	public static final String METHOD_EXECUTE_RESPONSE_HEADERS = "connector.executeResponseHeaders";
	public static final String METHOD_ADD_CONNECTOR_LISTENER = "connector.addConnectorListener";
	public static final String METHOD_ADD_CALL_LISTENER = "skype.addCallListener";
	public static final String METHOD_REMOVE_CONNECTOR_LISTENER = "connector.removeConnectorListener";
	public static final String METHOD_SET_STRING_PROPERTY = "connector.setStringProperty";
	public static final String METHOD_GET_STRING_PROPERTY = "connector.getStringProperty";
	public static final String METHOD_ALL_ACTIVE_CALLS_LENGTH = "skype.allActiveCallsLength";
	public static final String METHOD_IN_PROGRESS_CALLS_LENGTH = "skype.inProgressCallsLength";
	public static final String METHOD_PROCESSED_CALLS_LENGTH = "skype.processedCallsLength";
	public static final String METHOD_GET_PROFILE_FULL_NAME = "skype.getProfileFullName";
	public static final String METHOD_SET_DAEMON = "skype.setDaemon";
	public static final String METHOD_EXIT = "exit";
	public static final String METHOD_SEND_PROTOCOL = "connector.sendProtocol";
	public static final String METHOD_PROCESS_ALL_CALLS = "detector.processAllCalls";
	public static final String METHOD_ADD_DETECTOR_CALL_LISTENER = "detector.addCallListenerListener";
	public static final String METHOD_ADD_DETECTOR_CHAT_MESSAGE_LISTENER = "detector.addChatMessageListener";
	public static final String METHOD_DETECTOR_RECORDER_INITIALIZED = "detector.RecorderInitialized";
	public static final String METHOD_DETECTOR_RECORDER_ON_STOP = "detector.RecorderOnStop";
	public static final String METHOD_DETECTOR_GET_CONVERSATION_USERS = "callTracker.addChatMessage";
	public static final String METHOD_ADD_CONNECTOR_LISTENER_CHECK_ATTACHED = "connector.addConnectorListenerCheckAttached";
	public static final String METHOD_ADD_CONNECTOR_LISTENER_CHECK_ATTACHED_IS_SYNCHRONOUS = "connector.addConnectorListenerCheckAttachedIsSynchronous";
	public static final String METHOD_CHAT_CONTAINS_CONVERSATION_USERS = "chat.containsConversationUsers";
	public static final String METHOD_CHAT_CONTAINS_ALL_CONVERSATION_USERS = "chat.containsAllConversationUsers";
	public static final String METHOD_SERVICE_SET_SERVICE_SETTINGS = "service.setServiceSettings";
	public static final String METHOD_CALL_TRACKER_RESET = "callTracker.reset";
	public static final String METHOD_CALL_TRACKER_SET_IN_PROGRESS = "callTracker.setInprogress";
	public static final String METHOD_CALL_TRACKER_FINISH = "callTracker.finish";
	public static final String METHOD_CALL_TRACKER_GET_PARTICIPANTS = "callTracker.getParticipants";
	public static final String METHOD_CALL_TRACKER_GET_CHAT_MESSAGES = "callTracker.getChatMessages";
	public static final String METHOD_CALL_TRACKER_ADD_PARTICIPANTS = "callTracker.addParticipants";
	public static final String METHOD_DETECTOR_CONNECT_BLOCK = "detector.connectBlock";
	public static final String METHOD_DETECTOR_HAS_CONVERSATION_BLOCK = "detector.hasConversationBlock";

	/**
	 * The exit value is the zero one, and the value meaning do not exit is 1.
	 */
	public static final int NOT_EXIT = 1;
	public static final int EXIT = 0;
	
	public static final String END_OF_MESSAGE = "<END_OF_MESSAGE>";
	/**
	 * Uses the SimpleDateFormat and DateTimeFormatter letters: day first, then month, then
	 * four-digit year; HH gives a 24-hour clock, and lowercase mm is minutes while uppercase MM is
	 * month.
	 */
	public static final String TIMESTAMP_FORMAT ="dd/MM/yyyy HH:mm:ss";
	public static final String VAR_NO_RESPONSE ="NO_RESPONSE";

}
