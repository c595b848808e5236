/*
 * Declares what a logging service offers for use and management: each level can be switched on or
 * off and has its own logging calls, alongside format strings, metrics settings and a flush across
 * handlers.
 */
package com.adobe.coldfusion.connector.logger;

public interface LoggerServiceMBean {
  public boolean isErrorEnabled();
  public void setErrorEnabled(boolean bool);

  public boolean isWarningEnabled();
  public void setWarningEnabled(boolean bool);
   
  public boolean isInfoEnabled();
  public void setInfoEnabled(boolean bool);
  
  public boolean isDebugEnabled();
  public void setDebugEnabled(boolean bool);
  
  public boolean isMetricsEnabled();
  public void setMetricsEnabled(boolean bool);

  public boolean isUserEnabled();
  public void setUserEnabled(boolean bool);

  public void setAccessEnabled(boolean b);
  public boolean isAccessEnabled();

  public void logError(String msg);
  /**
   * LoggerService takes the text from the throwable and logs an empty message when the throwable
   * is null.
   */
  public void logError(Throwable t);
  public void logError(String msg, Throwable t);

  public void logWarning(String msg);
  public void logWarning(Throwable t);
  public void logWarning(String msg, Throwable t);
  
  public void logInfo(String msg);
  public void logInfo(String msg, Throwable t);
  
  public void logDebug(String msg);
  public void logDebug(String msg, Throwable t);
  
  public void logUser(String msg);
  public void logUser(String msg, Throwable t);
  
  public void logMetrics(String s);
  public void logAccess(String s);
  
  public void setMetricsLogFrequency(int f);
  public int getMetricsLogFrequency();

  public void setMetricsFormat(String s);
  public String getMetricsFormat();
  
  public void flush();

  /**
   * In LoggerService a non-null format also becomes the shared server log format.
   */
  public void setFormat(String string);
  public String getAccessFormat();
  public void setAccessFormat(String str);
  public String getFormat();
  /**
   * LoggerService returns itself, giving a management view access to addLogEventHandler.
   */
  public Logger getLoggerService();
}
