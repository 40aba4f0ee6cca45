/*
 * Reads whatever text a process or socket stream has ready without blocking, accumulating it until
 * it ends with "<END_OF_MESSAGE>" followed by the OS line break, then splits it into lines. In
 * waiting mode it polls every WAIT_PERIOD ms until that marker arrives or the thread is
 * interrupted; otherwise it reads once. After run, getLines() holds the split lines, which are
 * empty when no complete message was seen, while call() returns the raw collected text.
 */
package com.ralrino.conversation.mac;

import com.ralrino.SystemOS;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class StreamHandler implements Callable<String>, Serializable {
	
	private static final Logger LOGGER = Logger.getLogger(StreamHandler.class);	
	
	private boolean waitACycle = false;
	private InputStream stream;
	private List<String> lines;
	private String collectedStr = "";
	private String command = "";
    public static final int WAIT_PERIOD = 10;


    public StreamHandler(InputStream stream, boolean waitACycle, String command) {
		this.stream = stream;
		this.waitACycle = waitACycle;
		if (command == null) {
			command = "";
		}
		this.command = command;
	}
	
	public void run() {
    BufferedReader rdr = null;
    try {
            lines = new ArrayList<String>();

			if(waitACycle){
				int read = 0;
				while(read == 0){
					read = readStrings();
					if(read > 0){
						// Only a complete message is split. For example, on macOS
						// "READY\n<END_OF_MESSAGE>\n" gives the lines "READY" and
						// "<END_OF_MESSAGE>". Partial text stays in collectedStr for the next
						// poll.
						if(collectedStr.endsWith("<END_OF_MESSAGE>" + StreamHandler.getOsStringReturn())){
                            rdr = new BufferedReader(new StringReader(collectedStr));
							String line = rdr.readLine();
							while(line != null){
								lines.add(line);
								line = rdr.readLine();
							}
							break;
						}
						read = 0;
					}
					try {
						Thread.sleep(WAIT_PERIOD);
					} catch (InterruptedException e) {
						// An interrupt, such as from a cancelled Future, ends the wait and leaves
						// lines empty.
						break;
					}

				}
			}else{
				int read = readStrings();
				if(read > 0){

					if(collectedStr.endsWith("<END_OF_MESSAGE>" + StreamHandler.getOsStringReturn())){
                        rdr = new BufferedReader(new StringReader(collectedStr));
						String line = rdr.readLine();
						while(line != null){
							lines.add(line);
							line = rdr.readLine();
						}
					}else{
						try {
							Thread.sleep(WAIT_PERIOD);
						} catch (InterruptedException e) {}
					}
				}
			}
		} catch (IOException ioe) {
			lines.clear();
			LOGGER.error("Error when read data from process:"+ioe.getMessage()+" of command:"+command);
		} finally {
            try {
                if (rdr != null) {
                    rdr.close();
                }
            } catch (IOException ignored) {
            }
        }
	}

	/**
	 * Returns the number of bytes available, which is 0 for a null stream or when no data is
	 * ready; bytes are decoded with the platform default charset.
	 */
	private int readStrings() throws IOException{
		int avail = 0;
		try {
			if (stream == null) {
				return avail;
			}
			avail = stream.available();
			if (avail > 0) {
				byte[] buff = new byte[avail];
				stream.read(buff, 0, avail);
				String linesStr = new String(buff);
				this.collectedStr += linesStr;
			}
		} catch (IOException ioe) {	
			throw ioe;
		}
		return avail;
	}
	
	public List<String> getLines() {
		return lines;
	}
	
	public static String getOsStringReturn(){
		if(SystemOS.isWindows()){
			return "\r\n";
		}else{
			return "\n";
		}
	}
	
	@Override
	public String call() throws Exception {
		this.run();
		return collectedStr;
	}

	public String getCollectedStr(){
		return collectedStr;
	}

}
