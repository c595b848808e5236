package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * Enum to store the IIS web site status wrt to the connector
 * 
 *
 */
enum IISWebSiteStatus {
	/**
	 * CONFIGURED_OTHER marks a connector that belongs to another server install.
	 */
	UNCONFIGURED, CONFIGURED, CONFIGURED_OTHER
}
