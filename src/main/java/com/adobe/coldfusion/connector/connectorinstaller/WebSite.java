/*
 * Holds one web site's binding and config details. Each constructor fills a different subset of
 * fields; the rest keep their defaults of port 80, IP "*", empty host name, and null or zero
 * elsewhere.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

public class WebSite {
	private String metabaseKey;

	private String siteName;

	private String port = "80";

	private String conflocation;

	private int conflineno;

	private String hostName = "";

	private String ip = "*";

	private boolean isMainSite = false; // we will mark main site in the list

	public WebSite(String metabaseKey, String siteName) {
		this.metabaseKey = metabaseKey;
		this.siteName = siteName;
	}

	public WebSite(String siteName, String port, String conflocation,
			String ip, boolean isMainSite) {
		this.siteName = siteName;
		this.port = port;
		this.conflocation = conflocation;
		this.ip = ip;
		this.isMainSite = isMainSite;
	}

	public WebSite(String siteName, String conflocation, int conflineno,
			boolean isMainSite) {
		this.siteName = siteName;
		this.conflocation = conflocation;
		this.conflineno = conflineno;
		this.isMainSite = isMainSite;
	}

	/**
	 * Parses bindings of the form ip:port:hostname.
	 */
	public WebSite(String metabaseKey, String siteName, String hostPort) {
		this.metabaseKey = metabaseKey;
		this.siteName = siteName;
		String[] arr = hostPort.split(":");
		int idx = arr[0].indexOf("/");
		if (idx != -1) { // keep only the part after '/'
			ip = arr[0].substring(idx + 1, arr[0].length());
		} else {
			ip = arr[0];
		}
		if (ip.length() == 0) {
			ip = "*";
		}
		// A binding with no port or host segment leaves those fields at their defaults.
		if (arr.length > 1) {
			port = arr[1];
		}
		if (arr.length > 2) {
			hostName = arr[2];
		}
	}

	public String getMetabaseKey() {
		return metabaseKey;
	}

	public String getSiteName() {
		return siteName;
	}

	public String getHostName() {
		return hostName;
	}

	public String getip() {
		return ip;
	}

	public String getConfLocation() {
		return conflocation;
	}

	/**
	 * Only a metabase key of exactly "0" is global; constructors without a key leave it null,
	 * which gives false.
	 */
	public boolean isGlobalSite() {
		return ("0".equals(metabaseKey)) ? true : false;
	}

	public boolean isMainSite() {
		return isMainSite;
	}

	public String getPort() {
		return port;
	}

	public int getConfLineNo() {
		return conflineno;
	}

}
