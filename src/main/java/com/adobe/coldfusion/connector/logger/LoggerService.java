/*
 * Filters log calls by per-level switches, wraps each accepted message in a LogEvent with a
 * numeric type code, and hands it to the registered handlers in the order they were added. Before
 * delivery, log stamps the event with the format passed through
 * FileLogEventHandler.expandServerDate and, for access events, the access format. A handler
 * returning false stops delivery to later handlers. The default logger starts with only a
 * BufferLogEventHandler, so its events are held until another handler clears that buffer.
 */
package com.adobe.coldfusion.connector.logger;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Entry point for logging. Most logging is done
 * through the methods of this class.
 * Each log event is fully processed by the handlers
 * in the calling thread.
 */
public class LoggerService implements Logger {
  /**
   * Checked before an event is built; error, warning, info and user start on, while debug, metrics
   * and access start off.
   */
  private boolean errorEnabled = true;
  private boolean warningEnabled = true;
  private boolean infoEnabled = true;
  private boolean debugEnabled = false;
  private boolean metricsEnabled = false;
  
  private boolean userEnabled = true;
  private boolean accessEnabled = false;
  private int metricsLogFrequency = 0;
  private String metricsFormat;
  private String format;
  private String accessFormat;
  
  
  //Default instance
  private static Logger defaultLogger;
  /**
   * Shared by all instances: the last non-null format given to setFormat on any instance.
   */
  private static String serverLogFormat;

  private ArrayList handlers = new ArrayList();

  /**
   * Builds the single default instance under the class lock, so concurrent first calls still
   * create one; it takes whatever serverLogFormat holds then, and getFormat falls back to the
   * built-in pattern if that is null.
   */
  public synchronized static Logger createDefaultLogger() {
    if (defaultLogger == null) {
      defaultLogger = new LoggerService();
	  defaultLogger.setFormat(serverLogFormat);
      defaultLogger.setAccessFormat("%a %c %m %U %H %s %l");
      // Events logged before any other handler is added wait in the shared buffer.
      defaultLogger.addLogEventHandler(new BufferLogEventHandler());
    }
    return defaultLogger;
  }

  public void addLogEventHandler(LogEventHandler handler) {
    handlers.add(handler);
  }

  public boolean isErrorEnabled() {
    return errorEnabled;
  }
  
  public void setErrorEnabled(boolean enabled) {
    errorEnabled = enabled;
  }

  public boolean isWarningEnabled() {
    return warningEnabled;
  }
  
  public void setWarningEnabled(boolean enabled) {
    warningEnabled = enabled;
  }

  public boolean isInfoEnabled() {
    return infoEnabled;
  }
  
  public void setInfoEnabled(boolean enabled) {
    infoEnabled = enabled;
  }

  public boolean isDebugEnabled() {
    return debugEnabled;
  }
  
  public void setDebugEnabled(boolean enabled) {
    debugEnabled = enabled;
  }

  public boolean isMetricsEnabled() {
    return metricsEnabled;
  }
  
  public void setMetricsEnabled(boolean enabled) {
    metricsEnabled = enabled;
  }

  public boolean isUserEnabled() {
    return userEnabled;
  }

  public boolean isAccessEnabled() {
    return accessEnabled;
  }

  public void setUserEnabled(boolean userEnabled) {
    this.userEnabled = userEnabled;
  }

  public void setAccessEnabled(boolean accessEnabled) {
    this.accessEnabled = accessEnabled;
  }

  public void logError(String msg) {
    logError(msg, null);
  }
  
  /**
   * A null throwable still produces an error event with an empty message; otherwise the
   * throwable's message, which may be null, becomes the text.
   */
  public void logError(Throwable t) {
    if (t != null) {
      logError(t.getMessage(), t);
    } else {
      logError("");
    }
  }
  
  public void logError(String msg, Throwable t) {
    if (isErrorEnabled()) {
	    // Type 1 is the code ConsoleLogEventHandler sends to standard error.
	    log(new LogEvent(1, msg, t));
    }
  }
  
  public void logWarning(String msg) {
    logWarning(msg, null);
  }
  
  public void logWarning(Throwable t) {
    if (t != null) {
	    logWarning(t.getMessage(), t);
    } else {
	    logWarning("");
    }
  }
  
  public void logWarning(String msg, Throwable t) {
    if (isWarningEnabled()) {
	    log(new LogEvent(2, msg, t));
    }
  }
  
  public void logInfo(String msg) {
    logInfo(msg, null);
  }
  
  public void logInfo(String msg, Throwable t) {
    if (isInfoEnabled()) {
	    log(new LogEvent(4, msg, t));
    }
  }
  
  public void logDebug(String msg) {
    logDebug(msg, null);
  }
  
  public void logDebug(String msg, Throwable t) {
    if (isDebugEnabled()) {
	    log(new LogEvent(8, msg, t));
    }
  }
  
  public void logUser(String msg) {
    logUser(msg, null);
  }
  
  public void logUser(String msg, Throwable t) {
    if (isUserEnabled()) {
	    log(new LogEvent(32, msg, t));
    }
  }
  
  public void logMetrics(String msg) {
    if (isMetricsEnabled()) {
	    log(new LogEvent(16, msg));
    }
  }
  
  public void logAccess(String msg) {
    if (isAccessEnabled()) {
	    log(new LogEvent(64, msg));
    }
  }
  
  public void setMetricsLogFrequency(int f) {
    metricsLogFrequency = f;
  }
  
  public int getMetricsLogFrequency() {
    return metricsLogFrequency;
  }
  
  public void setMetricsFormat(String s) {
    metricsFormat = s;
   }
  
  public String getMetricsFormat() {
    return metricsFormat;
  }
 
  public Logger getLoggerService() {
    return this;
  }
  
  /**
   * A null format resets this instance to the default pattern but leaves serverLogFormat at its
   * previous value.
   */
  public void setFormat(String format) {
	  this.format = format;
	  if (format != null)
	    {
			serverLogFormat = format;
		}
	}

  public void setAccessFormat(String af) {
	  accessFormat = af;
  }
  
  public String getFormat() {
		return (format != null) ? format : "{server.date} {log.level} {log.message}{log.exception}";
  }

  public String getAccessFormat() { return (accessFormat != null) ? accessFormat : "%a %c %m %U %H %s %l"; }

  /**
   * Every handler is flushed; the base handler's flush does nothing.
   */
  public void flush() {
	  for (LogEventHandlerMBean handler : (ArrayList<LogEventHandlerMBean>)handlers) {
	    handler.flush();
    }
  }
   
  public void start() throws Exception {
  }
  
  public void stop() throws Exception {
  }
  
  public static String getServerLogFormat()
  {
	  return serverLogFormat;
  }

  /**
   * Runs wholly on the caller's thread; the format is set here, not when the event is made, so a
   * format change affects only later events.
   */
  protected void log(LogEvent inEvent) {
		
	 inEvent.setFormat(FileLogEventHandler.expandServerDate(getFormat()));
	 // access events
	 if (inEvent.getType() == 64) {
		 inEvent.setAccessMsgFormat(getAccessFormat());
	 }
    
	 for (Iterator iterator = handlers.iterator(); iterator.hasNext();)  {
      LogEventHandlerMBean handler = (LogEventHandlerMBean)iterator.next();
      // The buffer and console handlers always return true, so they never stop delivery.
      if (!handler.log(inEvent)) {
	      break;
      }
    }
  }
}
