/*
 * Installer exception that also records the web server identifier, returned by getWebSever.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

public class WebServerException extends ConnectorInstallerException {

	private String ws;

	public WebServerException(String ws, String msg) {
		super(msg);
		this.ws = ws;
	}

	public String getWebSever() {
		return ws;
	}
}
