package com.adobe.coldfusion.connector.logger;

import java.io.PrintStream;

/**
 * Writes log events to the console; errors go to standard error.
 *
 */
public class ConsoleLogEventHandler extends LogEventHandler {
	public void init() throws Exception
	{
		// Drains events logged before this handler existed.
		clearBuffer();
	}
	
	public boolean logEvent(LogEvent event) {
    PrintStream out = System.out;
    switch (event.getType()) {
    // Type 1 is the error level as set by LoggerService.logError.
    case 1: // error
      out = System.err;
    }
	  synchronized (this) {
      out.println(event.getFormattedMessage(getFormat()));
    }
    return true;
  }
}
