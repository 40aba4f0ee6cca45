/*
 * Runs a command proxy: command lines come from standard input and, when a positive port is given,
 * from local TCP clients, and each line goes to ClientDispatcher.dispatch, which writes the reply
 * to the matching writer. main parses the arguments, sets up logging, the pool, the dispatcher,
 * the listener adapter and the server socket in that order, then reads stdin until dispatch
 * returns 0 and ends the JVM through forceExit. Each accepted connection gets its own
 * DispatchListener thread, whose commands run on the shared pool with a 5-second limit. All state
 * is in static fields shared by the main, accept and client threads.
 */
package com.ralrino.proxy.callnote;

import com.ralrino.proxy.Logger;
import com.ralrino.proxy.conversation.SettingsService;
import com.skype.Call;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.EventObject;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class Proxy {
	private static final Logger LOGGER = Logger.getLogger(Proxy.class);
	/**
	 * Size of the pool that runs socket commands; each running dispatch holds one pool thread.
	 */
	private static final int TASK_EXECUTOR_POOL_SIZE = 100;
	public static Thread socketListenerThread = null;
	public static ServerSocket socketListener = null;
	public static DispatchListener dispatchListener = null;
	
	/**
	 * Keeps the accept loop running; set true when that loop starts and cleared by main after
	 * stdin dispatch returns 0, or by a client thread on exit.
	 */
	private static boolean listen = false;
	private static ClientDispatcher dispatcher;
	private static ListenerWrapper listenerWrapper;
	/**
	 * Stays 0 unless a numeric port is passed in the arguments; 0 means no socket server is
	 * started.
	 */
	private static int listenPort = 0;
	/**
	 * Auto-flushing writers: stdout carries replies to stdin commands, while stderr carries
	 * listener events and startup errors.
	 */
	private static PrintWriter out = new PrintWriter(System.out, true);
	private static PrintWriter err = new PrintWriter(System.err, true);
	private static ScheduledExecutorService taskExecutor;
	/**
	 * Also used as the lock object around the exit steps in client threads.
	 */
	private static Boolean isExit = false;
	
	/**
	 * Serves one accepted connection: it reads newline-terminated commands and writes replies back
	 * on the same socket.
	 */
	public static class DispatchListener extends Thread {
		private Socket socket;
		private PrintWriter socketOut = null;
		public DispatchListener(Socket socket) {
			this.socket = socket;
		}
		
		@Override
		public void run() {
			BufferedReader in = null;
			try {
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                socketOut = new PrintWriter(socket.getOutputStream(), true);
                readLoop:
                while (true) {
                	try {
						// Blocks until a full line arrives; null means the client closed its side.
						String input = in.readLine();
						LOGGER.info("Socket got message : " + input);
						if(input != null) {
							boolean isTimeOut = true;
							// Filled by dispatch with the action name, so the timeout path can
							// look up a cached reply.
							final StringBuilder actionRef = new StringBuilder();
							Future<Integer> f = null;
							try {
								f = taskExecutor.submit(new Callable<Integer>() {
									@Override
									public Integer call() throws Exception {
										// A return of 0 from dispatch ends this client session.
										return dispatcher.dispatch(input, socketOut, listenerWrapper, ClientDispatcher.recentActions, actionRef);
									}
								});
								// Waits at most 5000 ms; a timeout, an interrupted wait or an
								// exception thrown by dispatch all reach the catch with isTimeOut
								// still true.
								Integer r = f.get(5000, TimeUnit.MILLISECONDS);
								isTimeOut = false;
								if(0 == r) {
									break readLoop;
								}
							} catch (Exception e) {
								LOGGER.error(e.getMessage(), e);
								if(f != null && !f.isDone()) {
									// cancel(true) interrupts the pool thread that is still
									// running this dispatch.
									f.cancel(true);
								}
							}
							// On timeout or failure, send back the last known response for this action
							if(isTimeOut) {
								LOGGER.info("Exit command dispatcher by timeout.");
								// Looks up a cached reply under whatever dispatch had put in
								// actionRef; if none is found, the client gets no reply to this
								// command.
								String recent = ClientDispatcher.getRecentMessage(actionRef.toString());
								if(recent != null) {
									LOGGER.info("Exit command dispatcher by timeout send json value: " + recent);
									// Locks on the writer so this line does not interleave with
									// other output that synchronizes on it.
									synchronized (socketOut) {
										socketOut.println(recent);
										socketOut.flush();
									}
								}
							}
						} else {
							// client closed the connection
							break readLoop;
						}
					} catch (IOException e) {
						LOGGER.error("Error handling client# " + e.getMessage(), e);
						break readLoop;
					} catch (Throwable e) {
						LOGGER.error("Error handling client# " + e.getMessage(), e);
					}
                }
			} catch (IOException e) {
				LOGGER.error("Error handling client# " + e.getMessage(), e);
			} finally {
				// When exit is flagged, accepting stops and ClientDispatcher writes its closing
				// output while the socket is still open.
				synchronized(isExit) {
					if(isExit) {
						listen = false;
						ClientDispatcher.beforeExit(out, socketOut);
					}
				}
				if(socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						LOGGER.error("Couldn't close a socket, what's going on?");
					}
				}
				if(in != null) {
					try {
						in.close();
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				}
                if(socketOut != null) {
                	socketOut.close();
                }
				// forceExit ends the process, so it runs only after this connection's resources
				// are closed.
				synchronized(isExit) {
					if(isExit) {
						forceExit();
					}
				}
			}
		}
	}

	/**
	 * Binds to the loopback address only, so only local clients can connect; a backlog of 0 makes
	 * ServerSocket use its default.
	 */
	private static void initSocket() throws IOException {
		
		Runnable initRun = new Runnable() {

			@Override
			public void run() {
				LOGGER.info("Listener port is 0");
				
				if(listenPort > 0) {
					try {
						listen = true;
						// accept blocks, so a cleared flag is seen only after accept returns or
						// throws.
						while(listen){
							try {
								Socket socket = socketListener.accept();
								LOGGER.info("Accept client");
								dispatchListener = new DispatchListener(socket);
								// Sends anything that escapes a client thread's run to the log.
								dispatchListener.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
									
									@Override
									public void uncaughtException(Thread t, Throwable e) {
										LOGGER.error("Got uncaughtException thread exception : " + e.getMessage(), e);
										
									}
								});
								dispatchListener.start();
							} catch (IOException e) {
								LOGGER.error(e.getMessage(), e);
							}
						}
					} finally {
						// Closes the server socket however the loop ends.
						closeSocketListener();
					}
				} else {
					LOGGER.error("Do not listen socket. Listener port is 0");
				}
			}
		};
		if(listenPort > 0) {
			LOGGER.info("Going to listen port:" + listenPort);
			// Binding here on the caller's thread lets a bind failure reach main as an
			// IOException.
			socketListener = new ServerSocket(listenPort, 0, InetAddress.getLoopbackAddress());
			LOGGER.info("Start to listen port:" + listenPort);
			socketListenerThread = new Thread(initRun);
			socketListenerThread.start();
		} else {
			LOGGER.info("Listen port is 0 or less. Will not create socket server");
		}
	}
	
	/**
	 * Sends root logging to a rolling file at rootLog unless Logger.noLog is set. With max backup
	 * index 0, log4j truncates the file at 10MB and keeps no backups.
	 */
	private static void prepareLogger(String rootLog) {
		Logger.initLogging();
        if (Logger.noLog) {
			return;
		}
		Layout layout = new PatternLayout("%d{HH:mm:ss,SSS} [%t][%l] %p - %m%n");
		try {
			SettingsService.rootLog = rootLog;
			RollingFileAppender fileAppender = new RollingFileAppender(layout, SettingsService.rootLog, true);
			fileAppender.setMaxFileSize("10MB");
			fileAppender.setMaxBackupIndex(0);
			fileAppender.setAppend(true);
			fileAppender.activateOptions();
			// Clears any earlier setup before adding the file appender; Level.toLevel falls back
			// to DEBUG for an unknown level name.
			Logger.getRootLogger().removeAllAppenders();
			Logger.getRootLogger().getLoggerRepository().resetConfiguration();
			Logger.getRootLogger().setLevel(Level.toLevel(ClientDispatcher.logLevel));
			Logger.getRootLogger().addAppender(fileAppender);
			LOGGER.info("Initialized logger");
		} catch (Throwable e) {
			// On failure the message goes to stderr and startup goes on with whatever logging
			// setup remains.
			System.err.print(MessageFormat.format("Can't initialize logger appender for file {0}", SettingsService.rootLog));
			LOGGER.error(e.getMessage(), e);
		}
	}

	private static void initListenerWrapper() {
		// Routes every event callback to the dispatcher with stderr as output, which keeps events
		// apart from stdout command replies.
		listenerWrapper = new ListenerWrapper() {
			@Override
			public void listenerOut(String action, EventObject event, String id) {
				dispatcher.listenerOut(err, action, event, id);
				
			}
			@Override
			public void listenerOut(String action, Call call, String id) {
				dispatcher.listenerOut(err, action, call, id);
			}
		};
	}
	
	/**
	 * Closing the server socket makes a blocked accept throw before the thread is interrupted;
	 * System.exit(0) runs in every case.
	 */
	private static void forceExit() {
		LOGGER.debug("Start forceExit");
		if (socketListenerThread != null && socketListenerThread.isAlive()) {
			try {
				closeSocketListener();
				socketListenerThread.interrupt();
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
		LOGGER.debug("Before Start exit 0");
		System.exit(0);
	}
	
	private static void closeSocketListener() {
		if (socketListener != null && !socketListener.isClosed()) {
			try {
				LOGGER.info("Going to close socket listener");
				socketListener.close();
				LOGGER.info("Socket listener is closed");
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}
	
	public static void main(String[] args) {
		String paramsStr = "";
		String rootLog = "";
		// Arguments are joined into one string in the form proxy_listen_port=<port>:<log path>.
		// For example, "proxy_listen_port=5000:/tmp/p.log" becomes "5000:/tmp/p.log", giving port
		// 5000 and log /tmp/p.log. After the first parse, paramsStr no longer starts with the
		// prefix, so the later passes skip it.
		for(String arg : args) {
			paramsStr += arg;
		}
		for(String arg : args) {
			if(paramsStr.startsWith("proxy_listen_port")) {
				paramsStr = paramsStr.substring("proxy_listen_port=".length(), arg.length());
				String[] params = paramsStr.split(":");
				// A port that is not numeric leaves listenPort at 0, so no server socket is
				// opened.
				if(params.length > 0 && StringUtils.isNumeric(params[0])) {
					listenPort = Integer.valueOf(params[0]);
				}
				if(params.length > 1) {
					rootLog = params[1];
					rootLog = stripLeadingAndTrailingQuotes(rootLog);
				}
			}
		}	
		String params = (" Params:" + listenPort);
		try {
			prepareLogger(rootLog);
			// Pool, dispatcher and listenerWrapper must exist before initSocket, because client
			// threads read these fields.
			taskExecutor = new ScheduledThreadPoolExecutor(TASK_EXECUTOR_POOL_SIZE);
			dispatcher = new ClientDispatcher();
			initListenerWrapper();
			initSocket();
			ClientDispatcher.writeBeginningMessage(params, out);
			BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
			int res = -1;
			// Each stdin line is dispatched on the main thread with no timeout; a result of 0 ends
			// the loop.
			do {
				String input = bufferRead.readLine();
				res = dispatcher.dispatch(input, out, listenerWrapper, ClientDispatcher.recentActions, new StringBuilder());
			} while(res != 0);
			
			listen = false;
		} catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        	// Startup or stdin errors are reported on stderr as action "Proxy" with code -10.
        	dispatcher.responseError(err, "Proxy", e.getMessage(), "-10", ClientDispatcher.recentActions);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
        	dispatcher.responseError(err, "Proxy", e.getMessage(), "-10", ClientDispatcher.recentActions);
		}
		// Reached on every path out of the try, so closing output and process exit always follow.
		ClientDispatcher.beforeExit(out, null);
		forceExit();
	}

	/**
	 * Removes at most one quote from each end: "\"a b\"" becomes "a b", and a lone "\"" becomes an
	 * empty string.
	 */
	private static String stripLeadingAndTrailingQuotes(String str) {
		if(StringUtils.isEmpty(str)) {
			return str;
		}
		if (str.startsWith("\"")) {
			str = str.substring(1, str.length());
		}
		if (str.endsWith("\"")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
}
