package com.adobe.coldfusion.connector.logger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * One logged message with its type: 1 error, 2 warning, 4 info, 8 debug, 16 metrics, 32 user,
 * 64 access.
 */
public class LogEvent {
  private final int type;
  private final String message;
  private final Throwable throwable;
  private String format;
  private String accessMsgFormat;

  public LogEvent(int type, String message) {
    this(type, message, null);
  }

  public LogEvent(int type, String message, Throwable throwable) {
    this.type = type;
    this.message = message;
    this.throwable = throwable;
  }

  public int getType() {
    return type;
  }

  /**
   * The format LoggerService set, used when a handler has none of its own.
   */
  public void setFormat(String format) {
    this.format = format;
  }

  public void setAccessMsgFormat(String accessMsgFormat) {
    this.accessMsgFormat = accessMsgFormat;
  }

  /**
   * Expands {log.level}, {log.message} and {log.exception} in the given format, or in the event's
   * own format when the given one is null.
   */
  public String getFormattedMessage(String handlerFormat) {
    // The handler's format wins. If both it and the event's format are null, the replace below
    // throws NullPointerException.
    String out = handlerFormat != null ? handlerFormat : format;
    String exception = "";
    if (throwable != null) {
      StringWriter sw = new StringWriter();
      throwable.printStackTrace(new PrintWriter(sw));
      // The trace is trimmed and starts on a new line. With no throwable the placeholder is
      // replaced by nothing.
      exception = System.lineSeparator() + sw.toString().trim();
    }
    // A null message also expands to nothing.
    return out.replace("{log.level}", getLevelName())
        .replace("{log.message}", message == null ? "" : message)
        .replace("{log.exception}", exception);
  }

  private String getLevelName() {
    // Any type not listed above, 64 included, is named Access.
    switch (type) {
    case 1: return "Error";
    case 2: return "Warning";
    case 4: return "Information";
    case 8: return "Debug";
    case 16: return "Metrics";
    case 32: return "User";
    default: return "Access";
    }
  }
}
