/*
 * Extends the handler management view with settings for the log file itself: its name and current
 * size, how it rotates, a heading, a close delay and removal at exit.
 */
package com.adobe.coldfusion.connector.logger;

public interface FileLogEventHandlerMBean extends LogEventHandlerMBean {
	public void setDeleteOnExit(boolean deleteOnExit);
	public boolean getDeleteOnExit();
	public void setFilename(String filename);
	public String getFilename();
	public long getFileSize();
	/**
	 * The rotation size is set and read as text, while getFileSize returns a number.
	 */
	public void setRotationSize(String rs);
	public String getRotationSize();
	public void setRotationFiles(int rotationFiles);
	public int getRotationFiles();
	public void setHeading(String heading);
	public String getHeading();
	public void setCloseDelay(long l);
	public long getCloseDelay();	
}
