/*
 * Parses console output into JSON messages and sorts them by line prefix into the shared event,
 * method-result and error maps of an OutputResolver, keyed by each message's "id". parseResponse
 * reads the stream through a StreamHandler, either inline or on the scheduled executor with a
 * timeout, then hands the collected lines to readJSON. Callers then drain the maps: getResponse
 * takes one method result by id, and readEvents parses without waiting and returns a copy of all
 * events.
 */
package com.ralrino.conversation.mac;

import com.ralrino.callnote.conversation.mac.MacClientConstants;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Parse all up coming message in JSON format and split output to several group
 * such as EVENTS(LISTENER), METHODS RESULT (RESPONSE),ERROR
 */
@Component
@Scope("singleton")
public class ConsoleParser {

  private static final Logger LOGGER = Logger.getLogger(ConsoleParser.class);

  @Autowired
  private ScheduledExecutorService taskExecutor;
  
  @Autowired
  private OutputResolver outputResolver;

  @PostConstruct
  public void init() {
  }

  /**
   * Reads one batch of console output, and with waitACycle bounds the read by a timeout and
   * retries it once if it times out. When the last parsed message carries an id other than the
   * expected one (for example expected 5, got "7"), one more bounded read and parse is done so the
   * awaited reply can still reach the maps.
   */
  public void parseResponse(final InputStream consoleIs, boolean waitACycle,
      List<String> consoleErrorOutputList, Integer id, String command) throws ParseException, MacClientException {

    boolean exitByTimeOut = false;
    StreamHandler handler = new StreamHandler(consoleIs, waitACycle,command);
    if (waitACycle) {
      exitByTimeOut = readWithCycle(handler,id,command);
    } else {
      handler.run();
    }
    // A timed-out read gets a single second attempt, and that attempt's outcome is not checked.
    if (exitByTimeOut) {
      LOGGER.info("Exit by timeout on id : " + id + " command : " +command);
      readWithCycle(handler,id,command);
    }
    
    JSONObject result = readJSON(handler, consoleErrorOutputList,id,command);
    if (result != null && waitACycle && result.containsKey("id")) {
    	Integer jsonId = Integer.valueOf((String) result.get("id"));
    	if (id != null && !id.equals(jsonId)) {
    		 LOGGER.info("Unmatch action id expected id: " + id + "response id: " + jsonId + " command : " +command);
             readWithCycle(handler,id,command);
             readJSON(handler, consoleErrorOutputList,id,command);
    	}
    }
  }
  
  /**
   * Parses each line as PREFIX=json and stores it in the map chosen by the prefix, replacing any
   * earlier entry with the same id, while lines without a known prefix are skipped. Returns the
   * last object parsed, or null. With no lines, any raw collected text goes to
   * consoleErrorOutputList instead. Any failure, including a JSON value that is not an object, is
   * rethrown as a ParseException at position 0 holding the offending text.
   */
  private JSONObject readJSON(StreamHandler handler, List<String> consoleErrorOutputList,Integer id, String command) throws ParseException {
	  JSONObject jo = null;
	  String jsonStr = null;
	  try {
		  JSONParser parser = new JSONParser();
		  List<String> lines = handler.getLines();
		  if (!lines.isEmpty()) {
			  lines = clearEndOfString(lines);
			  for (String line : lines) {
				  if (line.startsWith("LISTENER")) {
					  jsonStr = line
						          .substring("LISTENER=".length());
					  jo = (JSONObject) parser.parse(jsonStr);
					  outputResolver
					  .getEventsOutput()
					  	.put((String) jo.get("id"), jo);
				  } else if (line.startsWith("RESPONSE")) {
					  jsonStr = line.substring("RESPONSE=".length());
					  jo = (JSONObject) parser.parse(jsonStr);
					  outputResolver
					  	.getMethodsOutput()
					  	.put((String) jo.get("id"), jo);
				  } else if (line.startsWith("ERROR")) {
					  jsonStr = line.substring("ERROR=".length());
					  jo = (JSONObject) parser.parse(jsonStr);
					  outputResolver
					  .getErrorOutput()
					  .put((String) jo.get("id"), jo);
				  }
			  }
		  } else {
			  if (!StringUtils.isEmpty(handler.getCollectedStr()) && consoleErrorOutputList != null) {
				  consoleErrorOutputList.add(handler.getCollectedStr());
			  }
		  }
		  return jo;
	  } catch (Throwable e) {
		LOGGER.error("Exception  id : " + id + " command: "+ command + " jsonStr:" + jsonStr);
		LOGGER.error("Exception  id : " + id + " command: "+ command + " " + e.getMessage());
		throw new ParseException(0, jsonStr);
	  }
  }
  
  /**
   * Runs the handler on the executor and waits up to MacClientConstants.WAIT_TIMEOUT milliseconds.
   * It returns true when the wait did not end normally, whether by timeout or by an error, and
   * cancels the task with interruption if it is still running.
   */
  private boolean readWithCycle(StreamHandler handler, int id,String command){
	     boolean exitByTimeOut = true;
	      Future future = taskExecutor.submit(handler);
	      try {
	        future.get(MacClientConstants.WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
	        exitByTimeOut = false;
	      } catch (Throwable e) {
	        LOGGER.error("ERRROR on id : " + id + " command : " +command+ ". Message:" + e.getMessage(),e);
	      } finally {
	        if (!future.isDone()) {
	          future.cancel(true);
	        }
	      }
	      return exitByTimeOut;
  }
  
  /**
   * Strips a trailing <END_OF_MESSAGE> marker from each line, editing the given list in place and
   * returning that same list.
   */
  private List<String> clearEndOfString(List<String> lines) {
	  if (lines.isEmpty()) {
		  return lines;
	  }
	  for (int i = lines.size() - 1; i >= 0; i--) {
		  String line = lines.get(i);
		  if (line.endsWith("<END_OF_MESSAGE>")) {
			  line = line.substring(0, line.length()-"<END_OF_MESSAGE>".length());
			  
		  }
		  lines.set(i, line);
	  }
	  return lines;
  }

  /**
   * Logs and clears every pending error whatever its id, then removes and returns the method
   * result for this id, or null if none has arrived.
   */
  public JSONObject getResponse(String id, String command) {
	  JSONObject result = null;
	  for ( String key : outputResolver.getErrorOutput().keySet()) {
		  JSONObject jo = outputResolver.getErrorOutput().get(key);
		  LOGGER.error("Error of execution action with id: " + id + " command : "  + command + " "+ jo.get("responseObject"));
	  }
	  outputResolver.getErrorOutput().clear();
   	  if (outputResolver.getMethodsOutput().containsKey(id)) {
	      result = outputResolver.getMethodsOutput().get(id);
	      outputResolver.getMethodsOutput().remove(id);
   	  }
	  return result;
  }

  public Map<String, JSONObject> readEvents(InputStream consoleIs,
      List<String> consoleErrorOutputList) throws ParseException, MacClientException{
	  parseResponse(consoleIs, false, consoleErrorOutputList, null, null);
	  // The copy is taken before clearing so the caller keeps the events after the shared map is
	  // emptied.
	  Map<String, JSONObject> result = new HashMap<>(outputResolver.getEventsOutput());
	  outputResolver.getEventsOutput().clear();
	  return result;
  }

}
