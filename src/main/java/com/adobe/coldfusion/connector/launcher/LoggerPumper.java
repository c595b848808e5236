/*
 * Drains one subprocess stream on its own thread, passing each text line to a logger through
 * logInfo until the stream ends or a read fails, which ends the loop quietly.
 */
package com.adobe.coldfusion.connector.launcher;

import com.adobe.coldfusion.connector.logger.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Reads a stream line by line and logs each line as info
class LoggerPumper implements Runnable
{
    private BufferedReader reader;
    private Logger logger;
    /**
     * Pause in milliseconds after each logged line; an interrupt during the pause is ignored and
     * reading goes on.
     */
    private static final int SLEEP = 5;
    
    public LoggerPumper(InputStream is, Logger logger) {
	    reader = new BufferedReader(new InputStreamReader(is));  
        this.logger = logger;
    }
    
    public void run() {
	    try {
	        String msg;
	        while ((msg = reader.readLine()) != null) {
	            logger.logInfo(msg);
	            try {
	              Thread.sleep(SLEEP);
	            } catch (InterruptedException e) {
	            }
	        }
	    } catch (IOException e) {}
  }
}
