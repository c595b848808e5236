package com.adobe.coldfusion.connector.logger;

import java.util.ArrayList;

/**
 * Base class for log event handlers. Before handling an event,
 * any events buffered by the BufferLogEventHandler are handled first.
 */
public abstract class LogEventHandler implements LogEventHandlerMBean {
	private String format;
	
  /** 
   * Handles the buffered log events first, then the given event. The given event is handled
   * once, also when a buffer handler ahead of this one has just buffered it.
   */
  public boolean log(LogEvent event) {
		// Ordering keeps buffered events ahead of the current one.
		clearBuffer(event);
		return logEvent(event);
	}
	
	public void clearBuffer()
	{
		clearBuffer(null);
	}

	private void clearBuffer(LogEvent current)
	{
		// Without this check the buffer handler would drain its own events.
		if (!(this instanceof BufferLogEventHandler)) {
      ArrayList events = BufferLogEventHandler.getEvents();
	    if (events != null) {
        // Drained events skip log, so they are not redrained recursively.
        for (LogEvent event : (ArrayList<LogEvent>)events) {
          if (event != current) {
            logEvent(event);
          }
				}
			}
    }
  }

  public abstract boolean logEvent(LogEvent event);
  
	public void setFormat(String format) {
		this.format = format;	
	}
	
  public String getFormat() {
    return format;
  }

  public void flush() {
	//Does Nothing
  
  }
}
