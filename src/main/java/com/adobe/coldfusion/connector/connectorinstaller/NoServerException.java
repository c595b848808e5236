/*
 * ConnectorInstallerException subtype whose two constructors pass an optional message to the
 * superclass.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

public class NoServerException extends ConnectorInstallerException
{
	public NoServerException()
    {
    	super();
    }
    
    public NoServerException(String s)
    {
        super(s);
    }
}
