/*
 * Holds one cut request: the file to cut, and the start and end of the span to keep, tagged with
 * the CUT_FILE type. CutFileActionExecutor casts its action to this class and reads the two times
 * to build its trim command.
 */
package com.ralrino.media.editor.tool.cutfile;

import com.ralrino.media.editor.tool.UserAction;

public class CutFileAction extends UserAction{
	
	/**
	 * Package-visible type tag, which getType returns.
	 */
	static final String TYPE="CUT_FILE";
	private String inputFilePath;
	/**
	 * Start and end of the kept span, in microseconds as the executor converts them. End minus
	 * start gives the cut length.
	 */
	private Long startTime;
	private Long endTime;
	
	public CutFileAction(String inputFilePath,Long startTime,Long endTime) {
		init(inputFilePath, startTime, endTime, inputFilePath);
	}

	public CutFileAction(String inputFilePath,Long startTime,Long endTime,String outputFilePath) {
		init(inputFilePath, startTime, endTime, outputFilePath);
	}
	
	/**
	 * Shared by both constructors so that each sets the fields the same way.
	 */
	private void init(String inputFilePath,Long startTime,Long endTime,String outputFilePath) {
		this.inputFilePath=inputFilePath;
		this.startTime=startTime;
		this.endTime=endTime;
	}

	@Override
	public String getInputFilePath() {
		return inputFilePath;
	}
	
	@Override
	public void setInputFilePath(String inputFilePath) {
		this.inputFilePath = inputFilePath;
	}

	@Override
	public Long getStartTime() {
		return startTime;
	}
	
	@Override
	public Long getEndTime() {
		return endTime;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public UserAction cloneOperation() {
		return null;
	}

}
