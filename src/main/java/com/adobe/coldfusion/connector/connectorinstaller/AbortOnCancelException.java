package com.adobe.coldfusion.connector.connectorinstaller;

/*
  This exception is raised when the user has aborted the installation
*/
public class AbortOnCancelException extends Exception
{
	/**
	 * Thrown to stop the install when the user cancels, with no message.
	 */
	public AbortOnCancelException()
	{
		super();
	}
	public AbortOnCancelException(String msg)
	{
		super(msg);
	}
}
