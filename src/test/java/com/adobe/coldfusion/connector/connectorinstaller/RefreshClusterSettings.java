package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * Calls ConnectorInstaller.refreshClusterSettings the way the application server does, in a JVM
 * that loads the installer from the laid-out wsconfig.jar.
 */
public class RefreshClusterSettings {
    public static void main(String[] args) throws Exception {
        // Only the first argument is used; any others are ignored.
        ConnectorInstaller.refreshClusterSettings(args[0]);
    }
}
