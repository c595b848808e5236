package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

public final class PropertyFileEditor {
	OrderedProperties properties = new OrderedProperties();
	// jDoc: Stored for the nextEntry enumerator
	String currentKey;
	Enumeration enumNames;

	/**
	 * jDoc: Constructor for PropertyFileEditor
	 * Reads in contents of wsconfig.properties if it exists
	 * 
	 * @throws IOException
	 * @throws ConnectorInstallerException
	 */
	public PropertyFileEditor() throws IOException, ConnectorInstallerException {

		// A missing file is not an error and leaves the properties empty. Any other read failure
		// propagates and leaves the stream open.
		FileInputStream in = null;
		try {
			in = new FileInputStream(getPropertyFile());
			properties.load(in);
			in.close();
		} catch (FileNotFoundException file_err) {
			// jDoc: no property file yet
		}

		// jDoc: Make sure we are set up to get entries from the beginning
		resetEnumerator();
	}

	/**
	 * jDoc: Saves the internal copy of the file to disk
	 * 
	 * @throws IOException
	 */
	public void writePropertyFile() throws IOException {
		// jDoc: Clear comments, the header comment is added on store
		properties.clearComments();

		FileOutputStream out = new FileOutputStream(getPropertyFile());
		properties.store(out, "ColdFusion Web Server Configuration File");
		out.close();
		CIUtil.logDebug(RB.getString(this,
				"ConnectorInstaller.WriteFile",
				getPropertyFile()));
	}

	// Methods for advancing through list of defined web server entries

	/**
	 * jDoc: Reset the enumerator that returns individual entries using nextEntry
	 */
	public void resetEnumerator() {
		currentKey = null;
		// Must be called after any change to properties so that nextEntry walks the current key
		// set.
		enumNames = properties.propertyNames();
	}

	/**
	 * Similar to nextEntry, except returns an array of objects that includes the
	 * WebServerInfo object that was retrieved from the current enumeration plus the
	 * host and servername, if the entry has associated JNDI server information.
	 */
	public Object[] nextFullEntry() {
		WebServerInfo wsi = nextEntry();
		if (wsi == null)
			return null;

		String host = "";
		String servername = "";
		// The ".srv" key holds the JNDI host and servername for the entry. For example, a value of
		// "h1,srv1" gives host h1 and servername srv1. Missing parts stay as empty strings.
		if (currentKey != null && currentKey.endsWith(".srv") == false) {
			String serversKey = currentKey + ".srv";
			String serversVal = properties.getProperty(serversKey);
			if (serversVal != null) {
				StringTokenizer st = new StringTokenizer(serversVal, ",");
				if (st.hasMoreTokens())
					host = CIUtil.unquoteString(st.nextToken());
				if (st.hasMoreTokens())
					servername = CIUtil.unquoteString(st.nextToken());
			}
		}
		Object entryObj[] = { wsi, host, servername };
		return entryObj;
	}

	/**
	 * jDoc: Returns the next entry in the wsconfig file Will return null when it
	 * gets to the last one
	 * 
	 * @return WebServerInfo
	 */
	public WebServerInfo nextEntry() {
		String propStr;

		// Keys containing a dot, such as the ".srv" companions, are not entries and are skipped.
		while (enumNames.hasMoreElements()) {
			currentKey = (String) enumNames.nextElement();

			// jDoc: Check to see if this is a worker entry (doesn't contain a dot
			// (".")
			if (currentKey.indexOf('.') == -1) {
				propStr = properties.getProperty(currentKey);
				if (propStr != null) {
					WebServerInfo wsi = null;
					StringTokenizer st = new StringTokenizer(propStr, ",");
					// An entry needs at least a web server type and a directory. Anything shorter
					// is removed and the scan moves on.
					if (st.countTokens() >= 2) {
						String webServer = st.nextToken();
						String webServerDir = st.nextToken();
						try {
							wsi = new WebServerInfo(webServer, webServerDir);
						} catch (ConnectorInstallerException connEx) {
							// This is a bad entry, remove it
							removeEntry(currentKey);
							return nextEntry();
						}

						if (webServer.equalsIgnoreCase("IIS")) {
							if (st.hasMoreTokens())
								wsi.setUseIISFilter(new Boolean((String) st.nextElement()));
							// This counts the tokens still remaining after the filter flag.
							// Instance and cluster are read only when exactly three remain, the
							// third being the bitness.
							if (st.countTokens() == 3) {
								if (st.hasMoreTokens())
									wsi.setInstancename(st.nextToken());
								if (st.hasMoreTokens())
									wsi.setClustername(st.nextToken());
							}
						} else if (webServer.equalsIgnoreCase("Apache")) {
							try {
								if (st.hasMoreTokens()) {
									String virtualhost = st.nextToken();
									if (virtualhost.length() > 0) {
										wsi.setApacheVirtualHost(virtualhost);
									}
								}
							} catch (Exception e) {
							}
							try {
								if (st.hasMoreTokens()) {
									String service = st.nextToken();
									if (service.length() > 0) {
										wsi.setApacheNTServiceName(service);
									}
								}
							} catch (Exception e) {
							}
							try {
								if (st.hasMoreTokens()) {
									wsi.setApacheBinPath(st.nextToken());
								}
							} catch (Exception e) {
							}
							try {
								if (st.hasMoreTokens()) {
									wsi.setApacheScriptPath(st.nextToken());
								}
							} catch (ConnectorInstallerException e) {
							}
							// A missing apxs token defaults to false.
							if (st.hasMoreTokens())
								wsi.setApacheApxs(Boolean.valueOf(st.nextToken()));
							else
								wsi.setApacheApxs(false);
							if (st.hasMoreTokens())
								wsi.setInstancename(st.nextToken());
							if (st.hasMoreTokens())
								wsi.setClustername(st.nextToken());
						} else if (webServer.equalsIgnoreCase("SunJWS")) {
							if (st.hasMoreTokens())
								wsi.setInstancename(st.nextToken());
							if (st.hasMoreTokens())
								wsi.setClustername(st.nextToken());
						} else if (webServer.equalsIgnoreCase("Nginx")) {
							try {
								if (st.hasMoreTokens()) {
									wsi.setNginxBinPath(st.nextToken());
								}
							} catch (Exception e) {
							}
							if (st.hasMoreTokens())
								wsi.setInstancename(st.nextToken());
							if (st.hasMoreTokens())
								wsi.setClustername(st.nextToken());

						}
						wsi.setAppServerWebServerDir(new File(CIUtil.getJRunDir(), currentKey));	
						// Goes four levels up from the jar directory, then into
						// <instance>/wwwroot/cf_scripts.
						wsi.setCfscriptsPath(new File(CIUtil.getJarDir()).getParentFile().getParentFile().getParent()+File.separator+wsi.getInstancename()+File.separator+"wwwroot"+File.separator+"cf_scripts");
						// Bitness is the last token, read after the type-specific fields.
						if(st.hasMoreTokens())
							wsi.setBitnessValue(st.nextToken());
						return (wsi);
					}
					// jDoc: Malformed property entry, delete it
					removeEntry(currentKey);
					return nextEntry();
				}
			}
		}

		// jDoc: We've run out of entries
		return null;
	}

	/**
	 * Update an entry in the file
	 * 
	 * @param appSerDir
	 * @param wsi
	 * @param jndi
	 * @throws ConnectorInstallerException
	 */
	public void updateEntry(String appSerDir, WebServerInfo wsi, CIJndi jndi)
			throws ConnectorInstallerException {

		/*
		 * Property File Entry Format:
		 * appServWebServerDir=WebServerType,WebServerDir,[server specific values,]
		 * InstanceName,ClusterName,Bitness
		 */
		StringBuffer value = new StringBuffer(wsi.getWebServer()).append(",")
				.append(wsi.getWebServerDir());
		if (wsi.getWebServer().equals("IIS")) {
			value.append(",").append(
					String.valueOf(wsi.getUseIISFilter()));
		} else if (wsi.getWebServer().equals("Apache")) {
			// Empty Apache and Nginx fields are written as "" so the positions stay fixed. This
			// matters because StringTokenizer collapses adjacent commas, which would shift every
			// later field.
			value.append(",").append((wsi.getApacheVirtualHost().length() > 0) ? wsi.getApacheVirtualHost() : "\"\"");
			value.append(",").append((wsi.getApacheNTServiceName().length() > 0) ? wsi.getApacheNTServiceName() : "\"\"");
			value.append(",").append((wsi.getApacheBinPath().length() > 0) ? wsi.getApacheBinPath() : "\"\"");
			value.append(",").append((wsi.getApacheScriptPath().length() > 0) ? wsi.getApacheScriptPath() : "\"\"");
			value.append(",").append(wsi.getApacheApxs());
		} else if (wsi.getWebServer().equals("Nginx")) {
			value.append(",").append((wsi.getNginxBinPath().length() > 0) ? wsi.getNginxBinPath() : "\"\"");
		}
		value.append(",");

		value.append(wsi.getInstancename());
		value.append(",");			
		// An empty cluster is written as "" for the same positional reason.
		value.append((wsi.getClustername().length() > 0) ? wsi.getClustername() : "\"\"");
		value.append(",");
		value.append(wsi.getBitnessValue());
		
		
		properties.setProperty(appSerDir, value.toString());

		/*
		 * Property File Entry Format:
		 * appServWebServerDir.srv=JNDIHost,JNDIServername
		 */
		String srv_properties = jndi.getHost() + "," + jndi.getServername();
		// The JNDI data lives under a separate key, which removeEntry deletes together with the
		// main entry.
		properties.setProperty(appSerDir + ".srv", srv_properties);
	}

	public void removeEntry(String appSerDir) {
		properties.remove(appSerDir);
		// Also removes the companion ".srv" key.
		properties.remove(appSerDir + ".srv");
	}

	public WebServerInfo findEntry(String webServer) {
		// Restarts the shared enumerator, so any nextEntry walk in progress is lost. Malformed
		// entries met along the way are removed from properties.
		resetEnumerator();
		WebServerInfo entry;
		while ((entry = nextEntry()) != null) {
			if (entry.getWebServer().equalsIgnoreCase(webServer))
				return entry;
		}

		// jDoc: No entries for this web server type exist
		return null;
	}

	public List<String> getListOfWorkers(String webServer) {
		List<String> list = new ArrayList<String>();
		resetEnumerator();
		WebServerInfo entry;
		while ((entry = nextEntry()) != null) {
			if (entry.getWebServer().equalsIgnoreCase(webServer)) {
				// Reports the cluster name when one is set, otherwise the instance name.
				list.add((entry.getClustername().equals("")) ? entry
						.getInstancename() : entry.getClustername());
			}
		}
		return list;
	}
	
	public WebServerInfo findEntry(WebServerInfo webServerInfo) {
		return findEntry(webServerInfo.getWebServer(), webServerInfo.getWebServerDir(),webServerInfo.getApacheVirtualHost());
	}
	
	/**
	 * jDoc: Returns the entry matching the web server type and the directory
	 * where the web server configuration file lives, with an empty virtual host.
	 * 
	 * @param webServerType
	 * @param webServerDir
	 * @return the matching entry, or null
	 */
	public WebServerInfo findEntry(String webServerType, String webServerDir) {
		// Matches only non-IIS entries that have an empty virtual host.
		return findEntry(webServerType, webServerDir,"");
	}

	/**
	 * jDoc: Returns the entry matching the web server type, the directory where
	 * the web server configuration file lives and, for anything other than IIS,
	 * the virtual host.
	 * 
	 * @param webServerType
	 * @param webServerDir
	 * @param webVirtualHost
	 * @return the matching entry, or null
	 */
	public WebServerInfo findEntry(String webServerType, String webServerDir, String webVirtualHost) {
		resetEnumerator();
		WebServerInfo entry;
		while ((entry = nextEntry()) != null) {

			// jDoc: First check webServerType
			if (entry.getWebServer().equalsIgnoreCase(webServerType)) {
				// Separators are normalized so that paths differing only in slash style compare as
				// equal.
				File webServerDirF1 = new File(FileUtils.normalizeSeparator(entry.getWebServerDir()));
				File webServerDirF2 = new File(FileUtils.normalizeSeparator(webServerDir));

				// jDocl - virtual host name is ignored for IIS
				if (webServerDirF1.getPath().equals(webServerDirF2.getPath())
						&& (entry.getWebServer().equalsIgnoreCase("iis")
								|| entry.getApacheVirtualHost().equals(webVirtualHost)))
					return entry;
			}
		}

		// jDoc: No entries with this appServWebServerDir exist
		return null;
	}

	// Utility functions
	// Property files are always stored in JRUN_ROOT_DIR
	private File getPropertyFile() {
		return new File(CIUtil.getJRunDir(), "wsconfig.properties");
	}

	// For debug purposes only
	private void dumpEntries() {
		Enumeration entries = properties.propertyNames();
		while (entries.hasMoreElements()) {
			String key = (String) entries.nextElement();
			String value = properties.getProperty(key);
			System.err.println(key + " : " + value);
		}
	}

}
