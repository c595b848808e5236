/*
 * A logging service that also accepts handlers for its events.
 */
package com.adobe.coldfusion.connector.logger;

public interface Logger extends LoggerServiceMBean {
	public void addLogEventHandler(LogEventHandler handler);
}
