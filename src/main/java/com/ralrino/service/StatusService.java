/*
 * Declares the status-reporting contract: registered listeners receive StatusChangeEvent objects
 * that carry the old and new Status, a message, its id and an extra payload. appendProcess and the
 * append methods return a String id, and the show methods take an id. Message is a plain holder
 * whose constructors record the creation time.
 */
package com.ralrino.service;

import com.ralrino.ui.StatusRenderer;

import java.util.Date;

public interface StatusService {
	public interface StatusChangeListener{
		void onStatusChanged(StatusChangeEvent event);
	}
	
	public class StatusChangeEvent{
		public Object context;
		public Status oldStatus;
		public Status newStatus;
		public String messageId;
		public String message;
		public Object additional;
	}
	
	public enum Status{
		ONGOING, SUCCESSFUL, FAILED, NONE
	}
	
	public class Message{
		private String id;
		private Date timeStamp;
		private String message;
		private Status status;
			
		/**
		 * The no-argument form leaves id, text and status null.
		 */
		public Message(){
			this.timeStamp = new Date();
		}
		
		public Message(String message, Status status){
			this.message = message;
			this.status = status;
			this.timeStamp = new Date();
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}

		public Status getStatus() {
			return status;
		}

		public void setStatus(Status status) {
			this.status = status;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Date getTimeStamp() {
			return timeStamp;
		}

		public void setTimeStamp(Date timeStamp) {
			this.timeStamp = timeStamp;
		}
	}
	
	
	/**
	 * Interface fields are implicitly public static final and shared by every implementation.
	 */
	int MESSAGES_CAPACITY = 3;
	int MESSAGES_SHOW_PERIOD = 5000;
	int MESSAGES_LIVE_PERIOD = 10000;
	int MESSAGES_CHECK_PERIOD = 1000;
	int MESSAGES_CHECK_PERIOD_DELAY = 500;
	
	void addStatusChangeListener(StatusChangeListener listener);
	void deleteStatusChangeListener(StatusChangeListener listener);
	String appendProcess(String message);
	void showProcessOk(String message, String id);
	void showProcessOk(String id);
	void showProcessError(String message, String id);
	void showProcessError(String id);
	String appendMessage(String message, Status status);
	String appendError(String message);
	String appendOk(String message);
	void clearMessages();
	void addRenderer(StatusRenderer renderer);
}
