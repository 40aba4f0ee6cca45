/*
 * Holds one chat message as time, sender and content, built from a Skype ChatMessage, from plain
 * values or from JSON. toJSON and parse convert to and from a JSON object keyed by the TIME,
 * SENDER and CONTENT constants, with time as epoch milliseconds. equals compares all three fields,
 * and hashCode reuses the toString line, so equal messages hash alike.
 */
package com.ralrino.entities;

import com.ralrino.Constant;
import com.skype.ChatMessage;
import com.skype.SkypeException;

import java.util.Date;

import org.apache.commons.lang.ObjectUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class Message {
    public static final String TIME = "time";
    public static final String SENDER = "sender";
    public static final String CONTENT = "content";
    private Date time;
    private String sender;
    private String content;
    private static final Logger LOGGER = Logger.getLogger(Message.class);

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Each field is read in its own try block, so a SkypeException on one field is logged and
     * leaves only that field null while the others are still filled.
     */
    public Message(ChatMessage message) {
        try {
            setTime(message.getTime());
        } catch (SkypeException e) {
            LOGGER.error("Can't get message time", e);
        }
        try {
            setSender(message.getSenderDisplayName());
        } catch (SkypeException e) {
            LOGGER.error("Can't get message sender display name", e);
        }
        // Falls back to the sender's id when the display name came back null or could not be read.
        if (getSender() == null) {
            try {
                setSender(message.getSender().getId());
            } catch (SkypeException e) {
                LOGGER.error("Can't get message sender id", e);
            }
        }

        try {
            setContent(message.getContent());
        } catch (SkypeException e) {
            LOGGER.error("Can't get message content", e);
        }
    }

    public Message() {
    }

    public Message(String sender, String content, Date time) {
        setSender(sender);
        setContent(content);
        setTime(time);
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject result = new JSONObject();
        // A null time is left out of the JSON rather than written, so the object then holds only
        // sender and content.
        if (getTime() != null) {
            result.put(TIME, getTime().getTime());
        }
        result.put(SENDER, getSender()).put(CONTENT, getContent());
        return result;
    }

    /**
     * Each key is read with an org.json getter that throws JSONException when the key is absent;
     * for example {"time":0,"sender":"a","content":"b"} becomes a message from "a" at the epoch
     * start.
     */
    public static Message parse(JSONObject object) throws JSONException {
        Message result = new Message();
        result.setTime(new Date(object.getLong(TIME)));
        result.setSender(object.getString(SENDER));
        result.setContent(object.getString(CONTENT));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Message) {
            Message message = (Message) obj;
            return ObjectUtils.equals(getTime(), message.getTime())
                    && ObjectUtils.equals(getContent(), message.getContent())
                    && ObjectUtils.equals(getSender(), message.getSender());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Derived from toString, which includes all three fields, so it stays consistent with
        // equals.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return Constant.MESSAGE_DATE_FORMAT.format(getTime()) + " [" + getSender() + "] " + getContent();
    }
}
