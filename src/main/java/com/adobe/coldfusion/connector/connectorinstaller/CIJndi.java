package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Identifies a server by its host and instance name.
 *
 */
public class CIJndi {
  /**
   * Credentials to use for the server.
   */
  public String credentialsForServer = "";
  /**
   * Server's hostname.
   */
  private String host;
  /**
   * Server's name.
   */
  private String servername;
  /**
   * Server's inetaddress.
   */
  private InetAddress hostAddr;
  /**
   * Server's useSSL flag.
   */
  private boolean useSSL;

  /**
   * Constructor. Resolves the given host name.
   *
   * @param h  server host name
   * @param n  instance name
   * @throws ConnectorInstallerException if host is unknown
   */
  public CIJndi(String h, String n) throws ConnectorInstallerException, IOException {
    // Resolution happens before any field is set, so an unknown host leaves no partly built
    // instance behind.
    try {
      hostAddr = InetAddress.getByName(h);
    } catch (UnknownHostException e) {
      throw new ConnectorInstallerException(RB.getString(this, "CIJndi.UnknownHost", h));
    }
    host = h;
    servername = n;
  }

  /**
   * Returns server host name.
   *
   * @return server host name
   */
  public String getHost() {
    return host;
  }

  public String getServername() {
    return servername;
  }

  /**
   * Returns server host name from host address
   *
   * @return server host name from host address
   */
  public String getHostName() {
    // May do a reverse lookup on the address resolved at construction, so the result can differ
    // from getHost().
    return hostAddr.getHostName();
  }

  /**
   * Returns server ip address
   *
   * @return server ip address
   */
  public String getHostAddress() {
    return hostAddr.getHostAddress();
  }

  /**
   * Returns client SSL status
   *
   * @return client SSL status
   */
  public boolean getSSL() {
    // Never assigned in this class, so it stays false unless set elsewhere.
    return useSSL;
  }

  /**
   * Check if hosts are equal or localhost variants
   *
   * @param host host to compare
   * @return true if hosts are equal
   */
  public boolean hostsEqual(String host) {
    // Plain names compare without case; a loopback literal stored here also matches "localhost",
    // but not the reverse case where this host is "localhost".
    if (this.host.equalsIgnoreCase(host)) {
      return true;
    } else if (this.host.equals("127.0.0.1") || this.host.equals("[0:0:0:0:0:0:0:1]") || this.host.equals("[::1]")) {
      return host.equalsIgnoreCase("localhost");
    } else
      return false;
  }
}
