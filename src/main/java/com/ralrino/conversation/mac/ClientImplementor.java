/*
 * Declares a client contract for starting and shutting down a session, issuing numbered commands
 * that return JSON results, and reading JSON events keyed by string.
 */
package com.ralrino.conversation.mac;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public interface ClientImplementor {

  public void init() throws MacClientException;

  public void destroy();

  public void exit();

  public int nextActionId();

  public boolean isReady();

  public JSONObject executeCommand(String apiCall, List<String> params,
      boolean waitACycle) throws MacClientException;

  public Map<String, JSONObject> readEvents(List<String> errorStrings)
      throws ParseException, MacClientException;
}
