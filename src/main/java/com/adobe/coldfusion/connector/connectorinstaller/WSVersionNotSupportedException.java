/*
 * Raised when the installer's version check rejects the web server, optionally carrying a message.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

public class WSVersionNotSupportedException extends ConnectorInstallerException {

    public WSVersionNotSupportedException() {
    }

    public WSVersionNotSupportedException(String message) {
        super(message);
    }

}
