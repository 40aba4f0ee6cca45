/*
 * Converts between a proxy response JSON object and a serializable DTO; the JSON key
 * "responseObject" maps to the response field.
 */
package com.ralrino.conversation.mac;

import java.io.Serializable;
import java.util.Date;

import org.json.simple.JSONObject;

public class ResponseDto implements Serializable {

    public String id;
    public Date timestamp;
    public String response;
    public String action;
    public String type;


    public ResponseDto(JSONObject source) {
        this.id = (String) source.get("id");
        // The timestamp must be a String of epoch milliseconds, e.g. "1500" becomes Date(1500);
        // toJSON writes it back as a string, so the two round-trip.
        this.timestamp = new Date(Long.parseLong((String) source.get("timestamp")));
        this.response = (String) source.get("responseObject");
        this.action = (String) source.get("action");
        this.type = (String) source.get("type");
    }

    public JSONObject toJSON() {
        JSONObject object = new JSONObject();
        object.put("id", id);
        object.put("timestamp", timestamp.getTime() + "");
        object.put("responseObject", response);
        object.put("action", action);
        object.put("type", type);
        return object;
    }
}
