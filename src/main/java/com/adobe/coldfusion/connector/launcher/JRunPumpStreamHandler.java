package com.adobe.coldfusion.connector.launcher;

import com.adobe.coldfusion.connector.logger.Logger;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tools.ant.taskdefs.StreamPumper;

/**
 * Copies standard output and error of subprocesses to the given loggers, or to
 * standard output and error of the parent process when no logger is set.
 */
public class JRunPumpStreamHandler {
  private Thread inputThread;
  private Thread errorThread;
  private Logger outLogger;
  private Logger errLogger;

  /**
   * Construct a new <code>JRunPumpStreamHandler</code>.
   */
  public JRunPumpStreamHandler() {
  }

  /**
   * Either logger may be null; a null one makes that stream's pump copy raw bytes to the matching
   * console stream instead.
   */
  public JRunPumpStreamHandler(Logger out, Logger err) {
    outLogger = out;
    errLogger = err;
  }

  public JRunPumpStreamHandler(Logger logger) {
    this (logger, logger);
  }

  /**
   * Set the <code>InputStream</code> from which to read the stdout
   * of the process.
   *
   * @param is the <code>InputStream</code>.
   */
  public void setProcessOutputStream(InputStream is) {
    inputThread = createPump(is, outLogger, System.out);
  }

  /**
   * Set the <code>InputStream</code> from which to read the stderr
   * of the process.
   *
   * @param is the <code>InputStream</code>.
   */
  public void setProcessErrorStream(InputStream is) {
    errorThread = createPump(is, errLogger, System.err);
  }

  /**
   * Start all the threads feeding from the <code>InputStream</code>s.
   */
  public void start() {
    // Both setters must have been called first, or this throws NullPointerException on the unset
    // thread.
    inputThread.start();
    errorThread.start();
  }

  /**
   * Stop pumping the streams.
   */
  public void stop() {
    // Just let them complete
    try {
      // Waits until each stream reaches end of input; an interrupt ends the wait early and is
      // swallowed.
      inputThread.join();
    } catch (InterruptedException e) {
    }
    // Just let them complete
    try {
      errorThread.join();
    } catch (InterruptedException e) {
    }
  }

  /**
   * Picks the pump type per stream: line logging when a logger is given, otherwise byte copy to
   * the fallback stream.
   */
  private Thread createPump(InputStream is, Logger logger, OutputStream fallback) {
    Thread result;
    if (logger != null)
      result = new Thread(new LoggerPumper(is, logger));
    else
      result = new Thread(new StreamPumper(is, fallback));
    // Daemon pumps never keep the parent JVM alive if stop is not called.
    result.setDaemon(true);
    return result;
  }
}
