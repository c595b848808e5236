package com.adobe.coldfusion.connector.logger;

import java.util.ArrayList;

/**
 * The BufferedLogEventHandler caches log events in memory.
 * Other log handlers can pick up the buffered log events
 * from this handler.
 */
public class BufferLogEventHandler extends LogEventHandler {
  /**
   * Static, so every instance shares one buffer.
   */
  private static ArrayList events = new ArrayList(100);
  private static boolean haveEvents = false;
  private static Object eventsLock = new Object();

  public boolean logEvent(LogEvent event) {
    synchronized (eventsLock) {
	    haveEvents = true;
	    events.add(event);
    }
    return true;
  }
  
  /**
   * Returns null when empty; otherwise hands over the whole list and starts a new one, so each
   * event is drained once.
   */
  public static ArrayList getEvents() {
    // Unlocked fast path; a concurrent add may be missed until the next call.
    if (!haveEvents) return null;
    ArrayList out = null;
    synchronized (eventsLock) {
      out = events;
      events = new ArrayList();
      haveEvents = false;
     }
     return out;
  }
}
