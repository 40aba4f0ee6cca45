package com.ralrino.proxy.conversation;

/**
 * The settings Callnote hands the proxy
 */
public class SettingsService {

    /**
     * The log file of the proxy
     */
    public static String rootLog;

    /**
     * Tell the participants that the call is recorded
     */
    public static boolean messageSend = false;

    /**
     * Record the chat messages of the call
     */
    public static boolean recordChat = false;

    /**
     * The message that tells the participants that the call is recorded
     */
    public static String notifyCallRecording = "";
}
