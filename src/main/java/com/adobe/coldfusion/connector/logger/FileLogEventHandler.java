package com.adobe.coldfusion.connector.logger;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends each log event as a line to a file.
 */
public class FileLogEventHandler extends LogEventHandler {
  private String filename;

  public void setFilename(String filename) {
    this.filename = filename;
  }

  /**
   * Synchronized so that two events logged at once through this handler are written as whole
   * lines, one after the other.
   */
  public synchronized boolean logEvent(LogEvent event) {
    // The file is opened in append mode for each event and closed before returning; false comes
    // only from FileWriter failing to open it.
    try (PrintWriter out = new PrintWriter(new FileWriter(filename, true))) {
      out.println(event.getFormattedMessage(getFormat()));
    } catch (IOException e) {
      return false;
    }
    return true;
  }

  /**
   * Replaces {server.date} in the format with the current date and time.
   */
  public static String expandServerDate(String format) {
    // A null format, or one without the token, comes back unchanged.
    if (format == null || format.indexOf("{server.date}") < 0) {
      return format;
    }
    // Every occurrence becomes month/day and 24-hour time with no year; SimpleDateFormat is not
    // thread-safe, so each call builds its own.
    return format.replace("{server.date}", new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()));
  }
}
