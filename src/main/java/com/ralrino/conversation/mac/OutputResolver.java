/*
 * Keeps four string-keyed stores of JSON objects, for method results, events, execution errors and
 * errors, each created on first access as a synchronized HashMap and shared by whoever holds this
 * Spring component. Only the method-results store is pruned: each call to its getter drops entries
 * whose "timestamp" is older than the wait timeout, then returns the live map. clear() goes
 * through the getters, so it also creates any store not yet made.
 */
package com.ralrino.conversation.mac;

import com.ralrino.callnote.conversation.mac.MacClientConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONObject;
import org.springframework.stereotype.Component;

@Component
public class OutputResolver {
    private Map<String, JSONObject> methodsOutput;
    private Map<String, JSONObject> eventsOutput;
    private Map<String, JSONObject> executionErrorOutput;
    private Map<String, JSONObject> errorOutput;

    public Map<String, JSONObject> getMethodsOutput() {
        if (methodsOutput == null) {
            methodsOutput = Collections.synchronizedMap(new HashMap<String, JSONObject>());
        }
        return removeOld(methodsOutput);
    }

    public Map<String, JSONObject> getEventsOutput() {
        if (eventsOutput == null) {
            eventsOutput = Collections.synchronizedMap(new HashMap<String, JSONObject>());
        }
        return eventsOutput;
    }

    public Map<String, JSONObject> getExecutionErrorOutput() {
        if (executionErrorOutput == null) {
            executionErrorOutput = Collections.synchronizedMap(new HashMap<String, JSONObject>());
        }
        return executionErrorOutput;
    }


    public Map<String, JSONObject> getErrorOutput() {
    if (errorOutput == null){
        errorOutput = Collections.synchronizedMap(new HashMap<String, JSONObject>());
    }
        return errorOutput;
    }

    /**
     * Collects expired ids first and removes them afterwards, walking a copy of the key set so the
     * map is not changed during the loop. Entries with no "timestamp" key are never removed.
     */
    private Map<String, JSONObject> removeOld(Map<String, JSONObject> output) {
        List<String> ids = new ArrayList<String>();
        long now = System.currentTimeMillis();
        for (String id : new ArrayList<>(output.keySet())) {
            JSONObject object = output.get(id);
            if (object != null && object.containsKey("timestamp")) {
            	Object value = object.get("timestamp");
            	// A Long is used as is. Anything else is parsed from its string form, and an
            	// unparsable value falls back to now, giving age 0 so the entry is kept. Example:
            	// a stored "1000" with now 5000 gives an age of 4000 ms.
            	long timestamp = value instanceof Long ? (Long)value : NumberUtils.toLong(Objects.toString(value, null), now);
                if (now - timestamp > MacClientConstants.WAIT_TIMEOUT) {
                    ids.add(id);
                }
            }
        }
        output.keySet().removeAll(ids);
        return output;
    }

    public void clear() {
        getErrorOutput().clear();
        getMethodsOutput().clear();
        getEventsOutput().clear();
        getExecutionErrorOutput().clear();
    }
}
