/*
 * Operations every log handler exposes: output format, event delivery, flushing.
 */
package com.adobe.coldfusion.connector.logger;

public interface LogEventHandlerMBean	{
	public void setFormat(String format);
	public String getFormat();
	public boolean log(LogEvent event);
	public void flush();
}
