package com.adobe.coldfusion.connector.connectorinstaller;

/**
 * The commandline cc exception class.
 *
 *
 */
public class ConnectorInstallerException extends Exception {

  /**
   * Default constructor.
   */
  public ConnectorInstallerException() {
    // Used for installer failures such as an unresolvable host name in CIJndi.
    super();
  }

  /**
   * Constructor with an error message.
   *
   * @param message Error message
   */
  public ConnectorInstallerException(String message) {
    super(message);
  }
}
