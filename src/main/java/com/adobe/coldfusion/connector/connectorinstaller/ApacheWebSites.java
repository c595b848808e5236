/*
 * Discovers Apache virtual hosts and tracks which of them are already wired to the connector,
 * keeping the results in static maps that all callers share. populateWebSites runs the Apache
 * binary with "-t -D DUMP_VHOSTS" and turns each matching output line into a WebSite keyed by
 * server name. It also adds two entries for the main conf file, then passes every collected conf
 * file to parseConfFiles, which counts mod_jk_vhost.conf includes. setConfiguredWebSites
 * separately fills configuredSites from the Apache entries of the property file editor. Because
 * the state is static, populateWebSites must run before getWebSites, getWebSite or
 * getNoOfConfiguredSites return useful results.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApacheWebSites {
	/**
	 * Maps site name to WebSite; it is cleared and rebuilt by each populateWebSites call.
	 */
	private static Map allSites = new HashMap();
	private static Map configuredSites = new HashMap();
	/**
	 * Number of mod_jk_vhost.conf include lines found in the last parse; reset to zero at each
	 * populate and whenever an include from another connector directory is met.
	 */
	private static int noOfConfiguredSites = 0;

	public static Map getAllSites() {
		return allSites;
	}

	/**
	 * Falls back to apache2.conf without checking that it exists, so the returned File may not
	 * exist.
	 */
	public static File getConfFile(String jrunDir) {
		File jrun_workersFile = new File(jrunDir + "/httpd.conf");
		if (!jrun_workersFile.exists()) {
			jrun_workersFile = new File(jrunDir + "/apache2.conf");
		}
		return jrun_workersFile;
	}

	public static void setConfiguredWebSites(WebServerInfo selectedWBS) {
		PropertyFileEditor wsProp = null;
		try {
			wsProp = new PropertyFileEditor();
		} catch (Exception e) {
			// Returning before the clear below leaves the previous configuredSites contents in
			// place.
			return;
		}
		configuredSites.clear();
		WebServerInfo wsInfo = null;
		// Entries are keyed by virtual host, so a later entry for the same host replaces the
		// earlier directory.
		while ((wsInfo = wsProp.nextEntry()) != null) {
			if (wsInfo.getWebServer().equalsIgnoreCase("apache")) {
				configuredSites
						.put(wsInfo.getApacheVirtualHost(), wsInfo
								.getWebServerDir());
			}
		}
	}

	public static Map getConfiguredSites() {
		return configuredSites;
	}

	private static boolean isRhelOrCentOS(Runtime r) {
		if (ApacheConfEditor.IS_MAC || ConnectorInstaller.isWindows) {
			return false;
		}

		// Any release-file line containing "rhel" or "CentOS" counts; any failure is logged and
		// treated as no match.
		String[] getOSCommand = { "bash", "-c", "cat /etc/*-release" };
		try {
			Process getOSProcess = r.exec(getOSCommand);
			BufferedReader osReader = new BufferedReader(new InputStreamReader(
					getOSProcess.getInputStream()));
			String getOSLine = null;
			while ((getOSLine = osReader.readLine()) != null) {
				getOSLine = getOSLine.trim();
				if (getOSLine.contains("rhel") || getOSLine.contains("CentOS")) {
					return true;
				}
			}
		} catch (Exception e) {
			CIUtil.logDebug("Error while accessing the /etc/*-release file");
			CIUtil.logDebug(e.getMessage());
		}

		return false;
	}

	public static void populateWebSites(String apachePath, String jRunDir)
			throws ConnectorInstallerException {
		if ("".equals(apachePath) || apachePath == null) {
			apachePath = ApacheInstaller.getApacheBinPath(jRunDir);
		}
		// If the lookup still yields an empty string, nothing is cleared and earlier results
		// survive.
		if ("".equals(apachePath)) {
			return;
		}
		allSites.clear();
		noOfConfiguredSites = 0;
		Runtime r = Runtime.getRuntime();
		Set confFilesList = new HashSet();
		File httpdConfFile = getConfFile(jRunDir);
		// "All" and "All-Individually" both point at the main conf file with 0 as the port; the
		// set keeps that file from being parsed twice.
		WebSite allVHosts = new WebSite("All", httpdConfFile.getAbsolutePath(),
				0, true);
		allSites.put(allVHosts.getSiteName(), allVHosts);
		confFilesList.add(allVHosts.getConfLocation());
		WebSite allIndVHosts = new WebSite("All-Individually", httpdConfFile
				.getAbsolutePath(), 0, false);
		allSites.put(allIndVHosts.getSiteName(), allIndVHosts);
		confFilesList.add(allIndVHosts.getConfLocation());

		String[] cmd = { apachePath, "-t", "-D", "DUMP_VHOSTS" };
		Process child = null;
		try {
			if (isRhelOrCentOS(r)) {
				try {
					// On RHEL/CentOS try "httpd" from the PATH first
					cmd[0] = "httpd";
					child = r.exec(cmd);
				} catch (IOException ex) {
					// Fall back to the given Apache binary path
					cmd[0] = apachePath;
					child = r.exec(cmd);
				}
			} else {
				child = r.exec(cmd);
			}
		} catch (IOException e1) {
			CIUtil.logDebug(e1.getMessage());
			e1.printStackTrace();
		}
		BufferedReader reader;
		try {
			if (child != null) {
				reader = new BufferedReader(new InputStreamReader(child
						.getInputStream()));
				for (String line = reader.readLine(); line != null; line = reader
						.readLine()) {
					line = line.trim();
					/*
					 * Matches DUMP_VHOSTS output lines of the form
					 * "... <name> (<conf file>:<number>)".
					 */
					String regex = ".*\\s([^\"]+)\\s\\(([^)]+)\\)";
					// For "namevhost site1 (/etc/httpd/conf/httpd.conf:42)", group 1 is "site1"
					// and group 2 is "/etc/httpd/conf/httpd.conf:42"; the split uses the last
					// colon, so 42 becomes the number passed as port.
					Pattern pattern = Pattern.compile(regex);
					Matcher match = pattern.matcher(line);
					if (match.find()) {
						String serverName = match.group(1);
						String confLocation = match.group(2);
						File confFile = new File(confLocation.substring(0,
								confLocation.lastIndexOf(":")));
						String confPath = confFile.getAbsolutePath();
						// A non-numeric suffix makes parseInt throw NumberFormatException, which
						// is not caught here.
						int port = Integer.parseInt((confLocation
								.substring(confLocation.lastIndexOf(":") + 1)));
						WebSite webSite = new WebSite(serverName,
								confPath, port, false);
						// A repeated server name overwrites the earlier entry, so the last line
						// wins.
						allSites.put(serverName, webSite);
						confFilesList.add(webSite.getConfLocation());
					}
				}
				// A non-zero exit status is only logged; the conf files are still parsed.
				int waitForReturn = child.waitFor();
				if (waitForReturn != 0) {
					CIUtil.logDebug("Error while getting Apache Websites. Make sure you have administrator privileges");
				}
				parseConfFiles(confFilesList);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public static ArrayList getWebSites() {
		// The list follows HashMap order, not the order of the Apache output.
		return new ArrayList(allSites.values());
	}

	public static int getNoOfConfiguredSites() {
		return noOfConfiguredSites;
	}

	public static WebSite getWebSite(String siteName)
			throws ConnectorInstallerException {
		WebSite site = (WebSite) allSites.get(siteName);
		if (site == null) {
			throw new ConnectorInstallerException(RB.getString(
					ApacheWebSites.class, "CI.ApacheVHostNotFound", siteName));
		}
		return site;
	}

	private static void parseConfFiles(Set confLocations)
			throws ConnectorInstallerException {
		BufferedReader reader = null;
		boolean throwException = false;
		Iterator it = confLocations.iterator();
		String currJRunDir = CIUtil.getJRunDir();
		while (it.hasNext()) {
			String confLocation = (String) it.next();
			try {
				reader = new BufferedReader(new FileReader(confLocation));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Only lines with "#" in the first column are skipped; indented comments are
					// still examined.
					if (line.startsWith("#")) {
						continue;
					}
					// A mod_jk.conf reference only sets a flag, which matters at the end only if
					// no vhost include was counted.
					if (line.indexOf("mod_jk.conf") >= 0) {
						throwException = true;
					} else if (line.indexOf("mod_jk_vhost.conf") >= 0) {
						String[] tokens = line.trim().split(" ");
						String jRunDir = "";
						for (String token : tokens) {
							if (token.indexOf("mod_jk_vhost.conf") >= 0) {
								// Takes the directory two levels above the include and strips
								// quotes: "\"/x/config/1/mod_jk_vhost.conf\"" gives "/x/config".
								jRunDir = new File(token).getParentFile()
										.getParent().replace("\"", " ")
										.trim();
								// An include from a different connector directory aborts the whole
								// parse with a zero count.
								if (!currJRunDir.equals(jRunDir)) {
									noOfConfiguredSites = 0;
									throw new ConnectorInstallerException(
											RB.getString(
													ApacheWebSites.class,
													"CI.WebServerUnconfigurable"));
								}
								noOfConfiguredSites++;
							}
						}
					}
				}
			} catch (IOException ioe) {
			} finally {
				try {
					if (reader != null) {
						reader.close();
					}
				} catch (IOException e) {
				}
			}
		}
		// Fails when mod_jk.conf is referenced but no vhost include was counted across all files.
		if (throwException && (noOfConfiguredSites == 0)) {
			throw new ConnectorInstallerException(RB.getString(
					ApacheWebSites.class, "CI.WebServerUnconfigurable"));
		}
	}
}
