/*
 * Installs and removes the connector for an Apache httpd server. It finds the httpd binary and
 * control script, checks the server version and whether it can load modules, copies the connector
 * module into the config directory, writes the worker, URI-map and IP-restriction property files,
 * and inserts or removes directives in httpd.conf or apache2.conf. Each install or removal is
 * recorded through PropertyFileEditor, so a later call can find an existing setup from its web
 * server info. The binary path, script path and service name are looked up once and cached in
 * fields. The version parsed from the binary's output is stored in the inherited wsMajorVer,
 * wsMinorVer and wsBuildNum, which later decide which connector resource is used. Start, stop and
 * restart go through the Windows service handler or the control script, and on Linux with SELinux
 * enabled the installer also relabels and re-permissions the files it writes.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.IPUtil;
import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Stream;

public class ApacheInstaller extends WebServerInstaller {
	/**
	 * Cached Windows service name; an empty string means it has not been found yet, so
	 * getServiceName looks it up again.
	 */
	private String serviceName;
	/**
	 * Parent of the config directory, filled in by getServerRoot on first use; relative binary and
	 * script candidates are resolved against it.
	 */
	private File serverRoot;
	/**
	 * Cached httpd binary path, null until getServerBinPath assigns it.
	 */
	private String serverBinPath;
	/**
	 * Cached control script path, null until getScriptPath finds one; a user-given script is
	 * stored quoted, a searched one as a plain path.
	 */
	private String scriptPath;
	/**
	 * Name of the connector binary inside the resource path, set either by isNewGccVersionRequired
	 * or lazily by getResourceName, whichever runs first.
	 */
	private String resourceName;
	/**
	 * Set by isValidVersion when the version line carries the variant marker tested there; it
	 * switches getScriptPath to the alternate script list.
	 */
	private boolean isStronghold;
	/**
	 * Lowest 2.0 build number parseVersionStr accepts; it starts at 43 and is lowered to 40 only
	 * on the magic-number path in isNewGccVersionRequired.
	 */
	private int apache2PatchLevel;

	public static final String CONF_FILE = "/httpd.conf";
	public static final String APACHE2_CONF_FILE = "/apache2.conf";
	public static final String WORKERS_PROPERTIES = "/workers.properties";
	private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";
	private static final String START_ARG_UNIX = " start";
	private static final String STOP_ARG_UNIX = " stop";
	private static final String RESTART_ARG_UNIX = " restart";
	private static final String STATUS_ARG_UNIX = " status";
	private static final String CONNECTOR_APACHE = "mod_jk.so";
	private static final String CONNECTOR_APACHE2 = "mod_jk20.so";
	private static final String CONNECTOR_APACHE22 = "mod_jk22.so";
	private static final String CONNECTOR_APACHE24 = "mod_jk24.so";
	private static final String CONNECTOR_APACHE2_GCC3 = "gcc3/";
	/**
	 * Minimum 2.0 build numbers, quoted in supportedVersionStr: 43 in the general case and 40 for
	 * the case named there.
	 */
	private static int AP_SERVER_PATCHLEVEL = 43;
	private static int AP_SERVER_PATCHLEVEL_RH89 = 40;
	private static final String APACHE2_MMN_MAJOR = "20020903";
	private static final String APACHE2_MMN_MAJOR_RH89 = "20020628";
	static final String ACTION_ADD = "Add";
	static final String ACTION_REMOVE = "Remove";
	private static final String DEFAULT_SERVER_APP_HTTPD = "/Library/Server/Web/Config/apache2/httpd_server_app.conf";

	/**
	 * OS flags fixed at class load; isLinux needs os.name to equal "Linux" exactly, ignoring case.
	 */
	private static final boolean isWindows = ConnectorInstaller.isWindows;
	private static final boolean isLinux = System.getProperty("os.name").equalsIgnoreCase("Linux");

	/**
	 * None of these starts with a backslash, so on Windows each is resolved against the server
	 * root.
	 */
	private static final String[] ntBinPaths = { "apache.exe", "bin/apache.exe", "bin/httpd.exe" };

	/**
	 * Tried in order; the first entry is relative to the server root, and the others start with
	 * '/' and are used as they stand.
	 */
	private static final String[] unixBinPaths = { "bin/httpd", "/usr/sbin/httpd", "/usr/local/apache/bin/httpd",
			"/usr/apache/bin/httpd", "/usr/sbin/apache2", "/usr/sbin/apache2ctl" };

	/**
	 * getScriptPath takes the first of these that is a regular file, so earlier entries win over
	 * the init scripts that follow.
	 */
	private static final String[] unixScriptPaths = { "bin/apachectl", "/usr/sbin/apache2ctl", "/usr/sbin/apachectl",
			"/etc/init.d/httpd", "/etc/init.d/apache", "/etc/rc.d/init.d/httpd", "/etc/rc.d/init.d/apache",
			"/sbin/init.d/apache", "/sbin/init.d/httpd", "/usr/local/apache/bin/apachectl",
			"/usr/apache/bin/apachectl", "/etc/init.d/apache2" };

	private static final String[] unixStrongholdScriptPaths = { "bin/strongholdctl",
			"/usr/local/stronghold/bin/strongholdctl" };

	/**
	 * Leaves every lookup field unset so each one is found on first use, and the version stays
	 * unknown until isValidVersion parses one; wsInfo is not set here, and the static
	 * isValidVersion assigns it right after construction.
	 */
	public ApacheInstaller() throws ConnectorInstallerException, IOException {
		serviceName = "";
		serverRoot = null;
		serverBinPath = null;
		scriptPath = null;
		resourceName = null;
		isStronghold = false;
		apache2PatchLevel = AP_SERVER_PATCHLEVEL;
		supportedVersionStr = "2.0." + AP_SERVER_PATCHLEVEL + " or higher, if not Red Hat 8 or 9, or 2.0."
				+ AP_SERVER_PATCHLEVEL_RH89 + " or higher, if Red Hat 8 or 9";
		wsVersionStr = CIConstants.UNKNOWN_VALUE;
	}

	/**
	 * Restarts the server afterwards only if getStateWS reports it as started at this moment.
	 */
	public void installConnector() throws Exception {
		installConnector(getStateWS().isStarted());
	}

	/**
	 * Fills ApacheWebSites from the binary on Windows, or elsewhere from the control script,
	 * falling back to the searched script when none is configured. A failure, including a failed
	 * script search, is only logged, so install and removal go on.
	 */
	private void populateApacheWebSites() {
		try {
			if (isWindows) {
				ApacheWebSites.populateWebSites(wsInfo.getApacheBinPath(), wsInfo.getWebServerDir());
			} else {
				ApacheWebSites.populateWebSites(
						wsInfo.getApacheScriptPath().length() > 0 ? wsInfo.getApacheScriptPath() : getScriptPath(),
						wsInfo.getWebServerDir());
			}

		} catch (ConnectorInstallerException e) {
			CIUtil.logDebug("Error while fetching Apache Websites.");
			CIUtil.logDebug(e.getMessage());
		}
	}

	/**
	 * Order matters: the existing record is checked first, then the binary's bitness, the version
	 * and module support, and only after that are files copied and written, the config edited, the
	 * record stored and the server restarted, so a failed check leaves the config untouched.
	 */
	public void installConnector(boolean restart) throws Exception {
		PropertyFileEditor pfe = new PropertyFileEditor();
		// A non-null entry means this web server is already configured; only a refresh may go on,
		// which rewrites the workers and connector properties and returns, and anything else is an
		// error.
		WebServerInfo wsInfo2 = pfe.findEntry(wsInfo);
		if (wsInfo2 != null) {
			// A refresh rewrites only the cluster's workers, the other configurations' stay.
			if (wsInfo.isRefresh()) {
				String workersFileName = wsInfo.getWebServerDir() + WORKERS_PROPERTIES;
				updateWorkersPropertiesFile(workersFileName);
				writeConnectorPropertiesFile(workersFileName, "");
				if (restart)
					restartWS();
				return;
			}
			throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
		}
		// An empty binary path starts the search, which throws if no candidate reports 32- or
		// 64-bit, so the next check only fails to run when that search does.
		if (wsInfo.getApacheBinPath().length() == 0)
			wsInfo.setApacheBinPath(getServerBinPath());

		if (wsInfo.getApacheBinPath().length() != 0) {
			CheckApacheVersion chk = new CheckApacheVersion(wsInfo.getApacheBinPath());
			// CheckApacheVersion reports the binary's bitness as "32" or "64", and the matching
			// value is stored in wsInfo; any other answer stops the install.
			if (chk.apacheVersion.equalsIgnoreCase("32")) {
				wsInfo.setBitnessValue("bitness32");
			} else if (chk.apacheVersion.equalsIgnoreCase("64")) {
				wsInfo.setBitnessValue("bitness64");
			} else {
				throw new ConnectorInstallerException(
						RB.getString(this, "CI.BadApacheVersionBin", new File(getServerBinPath())));
			}
		}
		// Unless apxs is set, isValidVersion runs here to fill wsMajorVer, wsMinorVer and
		// wsBuildNum and throws if the version is not accepted; for example a reported 2.0.42
		// against a floor of 43 fails parseVersionStr and throws WSVersionNotSupportedException.
		if (!wsInfo.getApacheApxs() && !isValidVersion() && wsMajorVer == 2) {

			if (wsMinorVer == 0) {
				if (wsBuildNum < apache2PatchLevel) {
					throw new WSVersionNotSupportedException(
							RB.getString(this, "CI.Apache2MinVersion", wsVersionStr, String.valueOf(apache2PatchLevel)));

				}
			}
		}
		// Version 2.2 is refused outright on the pa_risc-hpux platform string.
		if (wsInfo.getPlatform().equals("pa_risc-hpux") && wsMajorVer == 2 && wsMinorVer == 2) {
			throw new WSVersionNotSupportedException(RB.getString(this, "CI.ApacheVersionNotSupport", wsVersionStr));
		}
		// httpd.conf is preferred, apache2.conf is tried only when it is missing, and whichever is
		// chosen must be a regular file.
		File configFile = new File(wsInfo.getWebServerDir() + CONF_FILE);
		if (!configFile.exists()) {
			configFile = new File(wsInfo.getWebServerDir() + APACHE2_CONF_FILE);
		}
		if (!configFile.isFile()) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.InvalidConfigDir",
					configFile.getParent(), wsInfo.getWebServerDisplay()));
		}
		// Site lookup errors are swallowed inside, so this call never stops the install.
		populateApacheWebSites();
		ApacheConfEditor apacheEd = new ApacheConfEditor(configFile, wsInfo);
		// Throws when the binary's module list lacks mod_so.c; if the binary cannot be run, module
		// support is assumed and the install goes on.
		isDsoConfigured();
		// The config is backed up only when readApacheFile returns false, and always before insert
		// changes it.
		if (apacheEd.readApacheFile() == false) {
			CIUtil.backupFile(configFile.getCanonicalPath());
		}

		// On Unix, when a restart will follow, the script is looked up now, so a missing script
		// fails before any file is written.
		if ((File.separatorChar == '/') && (restart)) {
			getScriptPath();
		}
		File jrunWsDir = createAppServerWsDir();

		try {
			// The connector is extracted and labelled only when mod_jk.so is not already in the
			// config directory, so an existing copy is reused and the forced-extract flag matters
			// only for a fresh copy; an IOException is reported as an unsupported web server.
			File existFile = new File(wsInfo.getWebServerDir() + File.separator + CONNECTOR_APACHE);
			if (!existFile.exists()) {
				copyFiles(new File(wsInfo.getWebServerDir()), wsInfo.isForcedExtract());
				changesForConnectorBinaryInSELinux();
			}
		} catch (IOException e) {
			throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerNotSupported"));
		}
		// The workers file lives in the config directory, while the URI map and IP restriction
		// files go into the per-server directory from createAppServerWsDir.
		String workersFileName = wsInfo.getWebServerDir() + File.separator + "workers.properties";
		String uriMapPropsFileName = jrunWsDir + File.separator + "uriworkermap.properties";
		String ipRestrictionFileName = jrunWsDir + File.separator + "iprestriction.properties";

		// On Unix an shm directory is created next to the per-server directory; the mkdir result
		// is ignored, so an existing directory is fine.
		if (!isWindows) {
			File dr = wsInfo.getAppServerWebServerDir();
			File p = dr.getParentFile();
			String path = p + File.separator + "shm";
			File shmDir = new File(path);
			shmDir.mkdir();
		}

		// The property files are written before the config edit, so the directives inserted next
		// point at files that already exist.
		writeConnectorPropertiesFile(workersFileName, uriMapPropsFileName);
		writeIPRestrictionFile(ipRestrictionFileName, wsInfo.getAllowedIPs());
		OrderedProperties props = getConnectorProperties(wsInfo.getWebServerDir() + File.separator + getConnectorName(),
				workersFileName, uriMapPropsFileName, ipRestrictionFileName);
		apacheEd.insert(props);

		createReadmeFile();

		// Runs after the log directory and URI map exist, because it labels and chmods them.
		changesToBeMadeForSELinux();

		// The record is keyed by the per-server directory's name; removeConnector drops it by that
		// same name.
		pfe.updateEntry(jrunWsDir.getName(), wsInfo, jrunInfo);
		pfe.writePropertyFile();
		// On the intel-macosx64 platform string the same directives also go into the server app
		// config when that file exists, and the virtual host files are updated according to the OS
		// version.
		if (wsInfo.getPlatform().equals("intel-macosx64")) {
			File httpdServerAppfile = new File(DEFAULT_SERVER_APP_HTTPD);
			if (httpdServerAppfile.exists()) {
				ApacheConfEditor apacheEdHttpdServerApp = new ApacheConfEditor(httpdServerAppfile, wsInfo);
				apacheEdHttpdServerApp.readApacheFile();
				apacheEdHttpdServerApp.insert(props);
			}
			// For example, an OS version of 10.9.5 becomes "10.9" here, which handleVHEntries
			// treats as at least 10.8.
			String osMinVersion = getOSMinVersion(wsInfo.getOSVersion());
			handleVHEntries(osMinVersion, uriMapPropsFileName, ACTION_ADD, wsInfo.isWebServiceON());
			ApacheVHEditor.updateDefaultVHFile(wsInfo.getWebServerDir() + CONF_FILE, uriMapPropsFileName,
					ACTION_ADD, wsInfo.isWebServiceON());
		}
		// Restart comes last, once every file and config edit is in place.
		if (restart)
			restartWS();
	}

	public void removeConnector() throws Exception {
		removeConnector(getStateWS().isStarted());
	}

	/**
	 * Defaults to deleting the mapping files along with the per-server directory.
	 */
	public void removeConnector(boolean restart) throws Exception {
		removeConnector(restart, true);
	}

	/**
	 * Reverses an install: it drops the stored record, strips the directives and this identity's
	 * workers, handles the macOS extras, deletes the per-server directory, and removes the shared
	 * connector and shm directory only when a single site remains.
	 */
	public void removeConnector(boolean restart, boolean deleteCFMappingFiles) throws Exception {
		PropertyFileEditor pfe = new PropertyFileEditor();
		File jrunWsDir = wsInfo.getAppServerWebServerDir();
		// When wsInfo carries no per-server directory, the stored record supplies it; if there is
		// no record there is nothing to remove.
		if (jrunWsDir == null) {
			wsInfo = pfe.findEntry(wsInfo);
			if (wsInfo == null)
				throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerNotConfigured"));
			jrunWsDir = wsInfo.getAppServerWebServerDir();
		}
		if (Trace.ci) {
			Trace.trace("removeConnector(" + restart + "): jrunWsDir is " + jrunWsDir);
			Trace.trace("removeConnector(): script is " + wsInfo.getApacheScriptPath());
		}

		populateApacheWebSites();
		ApacheWebSites.getWebSite(wsInfo.getApacheVirtualHost());

		// The record is dropped before the config edit, and an IOException during the edit is only
		// logged, so the record stays removed even if the config is left unchanged.
		pfe.removeEntry(jrunWsDir.getName());
		pfe.writePropertyFile();
		try {
			File configFile = new File(wsInfo.getWebServerDir() + CONF_FILE);
			if (!configFile.exists()) {
				configFile = new File(wsInfo.getWebServerDir() + APACHE2_CONF_FILE);
			}
			ApacheConfEditor apacheEd = new ApacheConfEditor(configFile, wsInfo);
			apacheEd.readApacheFile();
			apacheEd.remove(true, wsInfo.getAppServerWebServerDir().getCanonicalPath());
			// This runs after the record is written out without this entry, so
			// checkIfWorkerAlreadyConfiguredWithApache sees only the other configurations when it
			// decides whether to strip this identity's workers.
			updateWorkersPropertiesFile(wsInfo.getWebServerDir() + WORKERS_PROPERTIES);
		} catch (IOException e) {
			CIUtil.logDebug(e.getMessage());
		}
		// On Windows the service is stopped before files are deleted and started again at the end;
		// a failed stop is ignored.
		if (restart && File.separatorChar == '\\') {
			try {
				stopWS();
			} catch (Exception exc) {

			}
		}
		if (wsInfo.getPlatform().equals("intel-macosx64")) {
			File httpdServerAppfile = new File(DEFAULT_SERVER_APP_HTTPD);
			if (httpdServerAppfile.exists()) {
				ApacheConfEditor apacheEdHttpdServerApp = new ApacheConfEditor(httpdServerAppfile, wsInfo);
				apacheEdHttpdServerApp.readApacheFile();
				apacheEdHttpdServerApp.remove(true, wsInfo.getAppServerWebServerDir().getCanonicalPath());
			}
			String osMinVersion = getOSMinVersion(wsInfo.getOSVersion());
			handleVHEntries(osMinVersion, null, ACTION_REMOVE, wsInfo.isWebServiceON());
		}
		removeAppServerWsDir(deleteCFMappingFiles);
		// Only when getNoOfConfiguredSites reports exactly one is the shared mod_jk.so deleted and
		// the shm directory removed.
		if (ApacheWebSites.getNoOfConfiguredSites() == 1) {

			String connectorToBeDeleted = wsInfo.getWebServerDir() + File.separator + CONNECTOR_APACHE;

			File connectorFile = new File(connectorToBeDeleted);
			connectorFile.delete();
			if (!isWindows) {
				File dr = jrunWsDir.getParentFile();
				String path = dr + File.separator + "shm";
				// the path is passed as a positional argument so the shell never parses it
				String[] linuxCmdShMDel = new String[5];

				linuxCmdShMDel[0] = "/bin/bash";
				linuxCmdShMDel[1] = "-c";
				linuxCmdShMDel[2] = "rm -rf \"$1\"";
				linuxCmdShMDel[3] = "bash";
				linuxCmdShMDel[4] = path;
				try {
					// waitFor makes the removal finish before any restart below; errors are
					// ignored.
					Runtime.getRuntime().exec(linuxCmdShMDel).waitFor();
				} catch (java.io.IOException | InterruptedException ioe) {

				}
			}
		}
		// Windows starts the service it stopped earlier, while Unix restarts through the script.
		if (restart) {
			if (File.separatorChar == '\\') {
				startWS();
			} else {
				restartWS();
			}
		}
	}

	private void handleVHEntries(String osMinVersion, String uriMapPropertiesFileName, String action, boolean isConfiged)
			throws ConnectorInstallerException {
		// osMinVersion is major.minor, compared part by part. For example, "10.9" and "10.10" are
		// at least 10.8 and target the Server app file, while "10.7" edits the server's own
		// httpd.conf. Anything below 10.7 does nothing.
		int major = Integer.parseInt(osMinVersion.substring(0, osMinVersion.indexOf('.')));
		// The dot is always present when the value comes from getOSMinVersion; without it, indexOf
		// returns -1 and substring throws.
		int minor = Integer.parseInt(osMinVersion.substring(osMinVersion.indexOf('.') + 1));
		if (major > 10 || major == 10 && minor >= 8) {
			File httpdServerAppfile = new File(DEFAULT_SERVER_APP_HTTPD);
			if (httpdServerAppfile.exists())
				ApacheVHEditor.updateDefaultVHFile(DEFAULT_SERVER_APP_HTTPD, uriMapPropertiesFileName, action,
						isConfiged);
		} else if (major == 10 && minor == 7) {
			ApacheVHEditor.updateDefaultVHFile(wsInfo.getWebServerDir() + CONF_FILE, uriMapPropertiesFileName, action,
					isConfiged);
		}
	}

	/**
	 * Keeps the first two dot-separated tokens, so "10.13.6" gives "10.13"; a value with a single
	 * token such as "10" makes the second nextToken throw NoSuchElementException.
	 */
	private String getOSMinVersion(String osVersion) {
		StringTokenizer st1 = new StringTokenizer(osVersion, ".");
		String token = st1.nextToken();
		String osminVersion = token + "." + st1.nextToken();
		return osminVersion;
	}

	public void modifyConnector() throws Exception {
		modifyConnector(getStateWS().isStarted());
	}

	public void modifyConnector(boolean restart) throws Exception {
		throw new ConnectorInstallerException("modifyConnector TBD");
	}

	public void getConnectorConfig() throws Exception {
		throw new ConnectorInstallerException("getConnectorConfig TBD");
	}

	/**
	 * On Windows a false result or any exception from the service handler becomes a
	 * WebServerException; on Unix the script runs with " start", and a non-zero exit code or an
	 * exception does the same.
	 */
	public void startWS() throws WebServerException {
		if (File.separatorChar == '\\') {

			boolean success = false;
			try {
				success = new Win32Handler().startNTService(getServiceName());
				if (success) {
					CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StartNTService", getServiceName()));
				}
			} catch (java.lang.Exception e) {
				success = false;
			}
			if (!success) {
				throw new WebServerException(wsInfo.getWebServer(),
						RB.getString(this, "ConnectorInstaller.StartNTServiceErr", getServiceName()));
			}
		} else {
			// i stays 0 when exec throws, so fromProc records that case; the success message is
			// logged only after the check in finally passes.
			int i = 0;
			boolean fromProc = false;
			try {
				i = CIUtil.exec(getScriptPath() + START_ARG_UNIX);
			} catch (java.lang.Exception e) {
				fromProc = true;
			} finally {
				if ((i != 0) || (fromProc)) {

					throw new WebServerException(wsInfo.getWebServer(), RB
							.getString(this, "ConnectorInstaller.StartServiceErr", wsInfo.getWebServerDisplay()));
				}

				CIUtil.logInfo(
						RB.getString(this, "ConnectorInstaller.StartService", wsInfo.getWebServerDisplay()));
			}
		}
	}

	/**
	 * On Unix the script runs with " stop" and the method then sleeps 1500 ms before the result is
	 * checked; an interrupt during the sleep is printed, and the check still uses the script's
	 * exit code.
	 */
	public void stopWS() throws WebServerException {
		if (File.separatorChar == '\\') {
			boolean success = false;
			try {
				success = new Win32Handler().stopNTService(getServiceName());
				if (success) {
					CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StopNTService", getServiceName()));
				}
			} catch (java.lang.Exception e) {
				success = false;
			}
			if (!success) {
				throw new WebServerException(wsInfo.getWebServer(),
						RB.getString(this, "ConnectorInstaller.StopNTServiceErr", getServiceName()));
			}
		} else {
			boolean fromProc = false;
			int i = 0;

			try {
				i = CIUtil.exec(getScriptPath() + STOP_ARG_UNIX);
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				e.printStackTrace();

			} catch (java.lang.Exception e) {
				fromProc = true;
			} finally {
				if ((i != 0) || (fromProc)) {

					throw new WebServerException(wsInfo.getWebServer(), RB
							.getString(this, "ConnectorInstaller.StopServiceErr", wsInfo.getWebServerDisplay()));
				}

				CIUtil.logInfo(
						RB.getString(this, "ConnectorInstaller.StopService", wsInfo.getWebServerDisplay()));
			}
		}
	}

	/**
	 * Windows has no restart call here, so the service is stopped and then started, and a failed
	 * stop throws before start runs; on Unix a single " restart" script call is checked like start
	 * and stop.
	 */
	public void restartWS() throws WebServerException {
		if (File.separatorChar == '\\') {

			stopWS();
			startWS();
		} else {
			int i = 0;
			boolean fromProc = false;
			try {
				i = CIUtil.exec(getScriptPath() + RESTART_ARG_UNIX);
			} catch (java.lang.Exception e) {
				fromProc = true;
			} finally {
				if ((i != 0) || (fromProc)) {

					throw new WebServerException(wsInfo.getWebServer(), RB
							.getString(this, "ConnectorInstaller.RestartServiceErr", wsInfo.getWebServerDisplay()));
				}

				CIUtil.logInfo(
						RB.getString(this, "ConnectorInstaller.RestartService", wsInfo.getWebServerDisplay()));
			}
		}
	}

	/**
	 * Any failure leaves the freshly created state untouched, so callers get whatever
	 * WebServerState holds by default. On Unix the script runs with " status" and the first output
	 * line containing "stopped" or "running" decides, with "stopped" tested first on each line.
	 */
	public WebServerState getStateWS() {
		WebServerState st = new WebServerState();
		if (File.separatorChar == '\\') {
			try {
				st = getNTServiceState(getServiceName());
			} catch (Exception e) {
			}

		} else {
			BufferedReader br = null;
			String scrpath = "";
			try {
				scrpath = getScriptPath();
				String str1 = scrpath + STATUS_ARG_UNIX;
				String str2 = null;

				Runtime rt = Runtime.getRuntime();
				Process p = rt.exec(str1);
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while ((str2 = br.readLine()) != null) {
					CIUtil.logDebug(str2);
					if (str2.indexOf("stopped") >= 0) {
						st.setStopped();
						break;
					}

					if (str2.indexOf("running") >= 0) {
						st.setStarted();
						break;
					}
				}
				p.waitFor();
			} catch (java.lang.Exception e) {
			} finally {
				try {
					// br stays null when the script lookup or exec fails, and the resulting error
					// from close is caught here.
					br.close();
				} catch (Exception e) {
				}
			}
		}
		if (Trace.ci) {
			Trace.trace("getStateWS: " + st);
		}
		return st;
	}

	/**
	 * A configured script is quoted through CIUtil.quotePath and cached. Otherwise the candidates
	 * are tried in order, absolute ones as they stand and relative ones under the server root, and
	 * the first regular file is cached; if none matches it throws. Once cached, later calls never
	 * search again.
	 */
	private String getScriptPath() throws ConnectorInstallerException {

		if (scriptPath == null) {
			if (wsInfo.getApacheScriptPath().length() > 0) {
				scriptPath = CIUtil.quotePath(wsInfo.getApacheScriptPath());
				CIUtil.logDebug(RB.getString(this, "CI.ApacheScriptPath", scriptPath));
				return scriptPath;
			}
			File scrFile = null;
			String[] rel_script_locations = !isStronghold ? unixScriptPaths : unixStrongholdScriptPaths;
			for (int i = 0; i < rel_script_locations.length; i++) {
				// A path counts as absolute when its first character is the platform separator, so
				// on Unix "/usr/sbin/apachectl" is used directly and "bin/apachectl" is joined to
				// the server root.
				if ((rel_script_locations[i].charAt(0) == File.separatorChar)) {
					scrFile = new File(rel_script_locations[i]);
				} else {
					scrFile = new File(getServerRoot(), rel_script_locations[i]);
				}
				if (scrFile.isFile()) {
					scriptPath = scrFile.getPath();
					CIUtil.logInfo(RB.getString(this, "CI.ApacheScriptPath", scriptPath));
					return scriptPath;
				}
				CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.FileNotFound", scrFile.getPath()));
			}

			throw new ConnectorInstallerException(RB.getString(this, "CI.BadApacheScriptPath"));
		}
		return scriptPath;
	}

	/**
	 * A configured binary path is taken as is. Otherwise each candidate that exists must also
	 * report 32- or 64-bit to CheckApacheVersion; one that exists but reports neither is skipped
	 * and the search goes on. If no candidate is accepted, it throws.
	 */
	private String getServerBinPath() throws ConnectorInstallerException {

		if (serverBinPath == null) {
			if (wsInfo.getApacheBinPath().length() > 0) {
				serverBinPath = wsInfo.getApacheBinPath();
				CIUtil.logDebug(RB.getString(this, "CI.ApacheBinPath", serverBinPath));
				return serverBinPath;
			}
			File binFile = null;
			String[] rel_bin_locations = File.separatorChar == '\\' ? ntBinPaths : unixBinPaths;
			for (int i = 0; i < rel_bin_locations.length; i++) {
				if ((rel_bin_locations[i].charAt(0) == File.separatorChar)) {
					binFile = new File(rel_bin_locations[i]);
				} else {
					binFile = new File(getServerRoot(), rel_bin_locations[i]);
				}
				if (binFile.isFile()) {
					serverBinPath = binFile.getPath();
					CIUtil.logInfo(RB.getString(this, "CI.ApacheBinPath", serverBinPath));

					CheckApacheVersion chk = new CheckApacheVersion(serverBinPath);
					if (chk.apacheVersion.equalsIgnoreCase("32") || chk.apacheVersion.equalsIgnoreCase("64")) {
						return serverBinPath;
					}

				} else {
					CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.FileNotFound", binFile.getPath()));
				}
			}
			throw new ConnectorInstallerException(RB.getString(this, "CI.BadApacheBinPath"));
		}
		return serverBinPath;
	}

	/**
	 * Relative candidates are resolved against the parent of the given path, so the path is
	 * expected to lie one level below the server root. Unlike getServerBinPath this never throws
	 * for a missing match: it returns the last existing candidate even when its bitness was
	 * rejected, or "" when none exists or the path is null or empty.
	 */
	static public String getApacheBinPath(String path) throws ConnectorInstallerException {
		File binFile = null;
		String apacheBinPath = "";

		if (path == null || path.equals(""))
			return "";

		String[] rel_bin_locations = File.separatorChar == '\\' ? ntBinPaths : unixBinPaths;
		for (int i = 0; i < rel_bin_locations.length; i++) {
			if ((rel_bin_locations[i].charAt(0) == File.separatorChar)) {
				binFile = new File(rel_bin_locations[i]);
			} else {
				File f = new File(path);
				f = f.getParentFile();
				binFile = new File(f, rel_bin_locations[i]);
			}
			if (binFile.isFile()) {
				apacheBinPath = binFile.getPath();
				CheckApacheVersion chk = new CheckApacheVersion(apacheBinPath);
				if (chk.apacheVersion.equalsIgnoreCase("32") || chk.apacheVersion.equalsIgnoreCase("64")) {
					return apacheBinPath;
				}
			}
		}
		return apacheBinPath;

	}

	/**
	 * For example, a config directory of /usr/local/apache/conf gives /usr/local/apache, so
	 * "bin/httpd" resolves to /usr/local/apache/bin/httpd.
	 */
	private File getServerRoot() {
		if (serverRoot == null)
			serverRoot = new File(wsInfo.getWebServerDir()).getParentFile();
		return serverRoot;
	}

	/**
	 * An accepted version in the WSConfig.WebServerVersion system property skips running the
	 * binary. Otherwise the binary runs with -v, and stdout is scanned for the first line
	 * containing "Server version:", then "Apache", then a '/'. A failure to run throws
	 * ConnectorInstallerException, and a missing or rejected version throws
	 * WSVersionNotSupportedException, so the method only ever returns true.
	 */
	public boolean isValidVersion() throws ConnectorInstallerException {
		String str = System.getProperty("WSConfig.WebServerVersion");
		if (parseVersionStr(str)) {
			return true;
		}

		boolean connector = false;
		BufferedReader br = null;
		String cmd = "";
		try {
			String[] env = new String[1];
			Runtime rt = Runtime.getRuntime();
			// The library directory is a sibling of the binary's directory: /opt/httpd/bin/httpd
			// gives /opt/httpd/lib.
			env[0] = "LD_LIBRARY_PATH=" + new File(new File(getServerBinPath()).getParent()).getParent()
					+ File.separatorChar + "lib";

			if (File.separatorChar == '/') {
				try {
					// The current LD_LIBRARY_PATH is read from the output of env and appended
					// after a path separator; when it is unset the value ends in a bare separator,
					// such as "/opt/httpd/lib:".
					Process p = rt.exec("env");
					br = new BufferedReader(new InputStreamReader(p.getInputStream()));

					String ldPath = "";
					String temp = null;
					while ((temp = br.readLine()) != null) {

						if (temp.startsWith(LD_LIBRARY_PATH)) {
							int index = temp.indexOf('=');
							ldPath += temp.substring(index + 1);
							break;
						}
					}
					env[0] += File.pathSeparator + ldPath;
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			if (Trace.ci) {
				Trace.trace(env[0]);
			}

			String[] cmdAndParameters = { getServerBinPath(), "-v" };

			ProcessBuilder pb = new ProcessBuilder(cmdAndParameters[0], cmdAndParameters[1]);
			Map<String, String> envMap = pb.environment();
			String ldPath = "";
			// Only the part after '=' goes into the child's environment, replacing any inherited
			// LD_LIBRARY_PATH for that process.
			if (env[0].startsWith(LD_LIBRARY_PATH)) {
				int index = env[0].indexOf('=');
				ldPath += env[0].substring(index + 1);
			}
			envMap.put(LD_LIBRARY_PATH, ldPath);
			Process p = pb.start();

			// stderr is echoed to the console and read to its end before stdout is parsed.
			br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String str1 = null;
			while ((str1 = br.readLine()) != null) {

				System.out.println(str1);

			}

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((str1 = br.readLine()) != null) {

				int i = -1;
				int j = -1;
				int k = -1;
				if ((i = str1.indexOf("Server version:")) < 0) {
					CIUtil.logDebug(str1);
					continue;
				}
				if ((j = str1.indexOf("Apache", i)) < 0) {
					CIUtil.logDebug(str1);
					continue;
				}
				if ((k = str1.indexOf("/", j)) < 0) {
					CIUtil.logDebug(str1);
					continue;
				}
				// For "Server version: Apache/2.0.43 (Unix)" the text after the slash is "2.0.43
				// (Unix)", which parseVersionStr splits on dots and spaces into 2, 0 and 43, and
				// that passes against a floor of 43.
				wsVersionStr = str1.substring(k + "/".length());
				if (parseVersionStr(wsVersionStr)) {
					if (str1.indexOf("Stronghold") >= 0) {
						isStronghold = true;
					}

					CIUtil.logInfo(str1);
					connector = true;
				}
				// Only the first line that has all three markers is parsed, whether or not its
				// version is accepted.
				break;
			}
			p.waitFor();
		} catch (Exception e) {
			throw new ConnectorInstallerException(
					RB.getString(this, "CI.BadApacheVersion", cmd, new File(getServerBinPath())));
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}

		}

		if (!connector) {
			String tmp = RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr,
					supportedVersionStr);
			CIUtil.logInfo(tmp);
			throw new WSVersionNotSupportedException(tmp);
		}
		return connector;
	}

	/**
	 * Needs at least three tokens split on '.' and space, and a token that is not a number throws
	 * NumberFormatException. The three version fields are set before the check, so a rejected
	 * version still leaves its numbers in them. Only major version 2 is accepted, with a minor
	 * above 0 or a 2.0 build of at least apache2PatchLevel: 2.0.43 passes, 2.0.42 fails, 2.2.0
	 * passes and 1.3.9 fails.
	 */
	private boolean parseVersionStr(String str) {
		if (str == null) {
			return false;
		}

		StringTokenizer st = new StringTokenizer(str, ". ");
		if (st.countTokens() >= 3) {
			wsMajorVer = Integer.parseInt(st.nextToken());

			wsMinorVer = Integer.parseInt(st.nextToken());

			wsBuildNum = Integer.parseInt(st.nextToken());

			if (Trace.ci) {
				Trace.trace("version " + wsMajorVer + "." + wsMinorVer + "." + wsBuildNum + " (min " + apache2PatchLevel
						+ ")");
			}
			if ((wsMajorVer == 2) && (wsMinorVer > 0 || wsBuildNum >= apache2PatchLevel)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Removes this cluster's or instance's worker block from the workers file and rewrites it from
	 * memory, after a backup whose failure is ignored.
	 */
	void updateWorkersPropertiesFile(String workerPropertyFileName) throws ConnectorInstallerException {

		boolean indentityPoolStart = false;

		String newline = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder("");

		String hashKeyOuter = "";
		String identity = wsInfo.getClustername();
		// The cluster name is used when set, and the instance name only when the cluster name is
		// empty.
		if (identity.equals("")) {
			identity = wsInfo.getInstancename();
		}
		File wprFile = new File(workerPropertyFileName);
		// The file is rewritten only when it exists and the worker is not still configured for
		// Apache elsewhere, or is being refreshed.
		if (wprFile.exists() && (wsInfo.isRefresh() || !checkIfWorkerAlreadyConfiguredWithApache(identity))) {

			try {
				CIUtil.backupFile(workerPropertyFileName);
			} catch (Exception e) {
			}

			try {
				try (BufferedReader srcRdr = new BufferedReader(
						new InputStreamReader(new FileInputStream(workerPropertyFileName)))) {

					String line = null;
					// A skipped block starts at a "#Start" line or a worker.list line that names
					// the identity, and that start line is dropped. Skipping stops after a "#End"
					// line naming the identity, which is also dropped, or at the next worker.list
					// line, which is kept.
					while ((line = srcRdr.readLine()) != null) {

						if (line.startsWith("#Start") && line.contains(identity)
								|| line.contains("worker.list") && line.contains(identity)) {
							indentityPoolStart = true;
							continue;
						}

						if (!indentityPoolStart) {
							sb.append(line + newline);
						}

						if (line.startsWith("#End") && line.contains(identity)) {
							indentityPoolStart = false;
						}

						if (indentityPoolStart && line.contains("worker.list")) {
							sb.append(line + newline);
							indentityPoolStart = false;
						}
					}

				}
			} catch (IOException e) {
				throw new ConnectorInstallerException(
						RB.getString(this, "ConnectorInstaller.LoadFileErr", workerPropertyFileName));
			}

			String updatedHashKeys = new String(sb);
			// checkError turns a PrintWriter failure, which it would not otherwise report, into
			// the commit error.
			try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(workerPropertyFileName)));) {
				pw.print(updatedHashKeys);
				if (pw.checkError())
					throw new IOException(workerPropertyFileName);

			} catch (IOException e) {
				throw new ConnectorInstallerException(
						RB.getString(this, "ConnectorInstaller.CommitFileErr", workerPropertyFileName));
			}
		}

	}

	/**
	 * Runs only on Linux with SELinux enabled. It creates the connector log, labels the log and
	 * the shm directory for httpd, and sets modes on the uri map and the log. Only the creation of
	 * the log is waited for; the other commands are launched without waiting for them to finish.
	 */
	private void changesToBeMadeForSELinux() throws ConnectorInstallerException {
		if (isLinux && checkSELinuxEnabled()) {
			Runtime rt = Runtime.getRuntime();

			// The log sits in the per-server directory, while shm is next to it, under the same
			// parent.
			String logPath = wsInfo.getAppServerWebServerDir() + File.separator + "mod_jk.log";

			// paths are passed as positional arguments so the shell never parses them
			String[] linuxCmdTouchFile = new String[5];

			linuxCmdTouchFile[0] = "/bin/bash";
			linuxCmdTouchFile[1] = "-c";
			linuxCmdTouchFile[2] = "touch \"$1\"";
			linuxCmdTouchFile[3] = "bash";
			linuxCmdTouchFile[4] = logPath;
			try {
				// the log must exist before it is labelled below
				rt.exec(linuxCmdTouchFile).waitFor();
			} catch (IOException | InterruptedException e) {
				throw new ConnectorInstallerException(
						RB.getString(this, "ConnectorInstaller.WriteFileErr", logPath));
			}

			String[] linuxCmdChconFileDocRoot = new String[5];

			linuxCmdChconFileDocRoot[0] = "/bin/bash";
			linuxCmdChconFileDocRoot[1] = "-c";
			linuxCmdChconFileDocRoot[2] = "chcon -t httpd_log_t -u system_u \"$1\"";
			linuxCmdChconFileDocRoot[3] = "bash";
			linuxCmdChconFileDocRoot[4] = logPath;
			try {
				rt.exec(linuxCmdChconFileDocRoot);
			} catch (IOException e) {
				throw new ConnectorInstallerException(
						RB.getString(this, "ConnectorInstaller.WriteFileErr", logPath));
			}

			File shmPath = wsInfo.getAppServerWebServerDir();
			shmPath = shmPath.getParentFile();
			String path = shmPath + File.separator + "shm";

			String[] linuxCmdChconShM = new String[5];
			linuxCmdChconShM[0] = "/bin/bash";
			linuxCmdChconShM[1] = "-c";
			linuxCmdChconShM[2] = "chcon -t httpd_sys_rw_content_t -u system_u \"$1\"";
			linuxCmdChconShM[3] = "bash";
			linuxCmdChconShM[4] = path;
			try {
				rt.exec(linuxCmdChconShM);
			} catch (IOException e) {
				throw new ConnectorInstallerException(
						RB.getString(this, "ConnectorInstaller.WriteFileErr", path));
			}

			// 550 gives the owner and group read and execute and others nothing; 560 below gives
			// the owner read and execute, the group read and write, and others nothing.
			String uriWorkerMapPath = wsInfo.getAppServerWebServerDir() + File.separator + "uriworkermap.properties";
			String[] uriChmod = new String[5];
			uriChmod[0] = "/bin/bash";
			uriChmod[1] = "-c";
			uriChmod[2] = "chmod 550 \"$1\"";
			uriChmod[3] = "bash";
			uriChmod[4] = uriWorkerMapPath;
			try {
				rt.exec(uriChmod);
			} catch (IOException e) {
			}

			String[] logChmod = new String[5];
			logChmod[0] = "/bin/bash";
			logChmod[1] = "-c";
			logChmod[2] = "chmod 560 \"$1\"";
			logChmod[3] = "bash";
			logChmod[4] = logPath;
			try {
				rt.exec(logChmod);
			} catch (IOException e) {
			}

			// The parent of the per-server directory and that parent's own parent each get execute
			// for others when it is missing, which lets other users traverse into them; a
			// directory that already has the bit is skipped.
			File shmPath2 = wsInfo.getAppServerWebServerDir();
			shmPath2 = shmPath2.getParentFile();
			String path2 = shmPath2 + File.separator;

			ArrayList<File> path_list = new ArrayList();
			path_list.add(new File(path2 + File.separator + ".."));
			path_list.add(new File(path2));

			for (File element : path_list) {

				String modedConnectorPath = element.getAbsolutePath();

				try {
					Set<PosixFilePermission> perms = Files.getPosixFilePermissions(Paths.get(modedConnectorPath));

					if (!perms.contains(PosixFilePermission.OTHERS_EXECUTE)) {
						perms.add(PosixFilePermission.OTHERS_EXECUTE);
					} else {
						continue;
					}
					Files.setPosixFilePermissions(Paths.get(modedConnectorPath), perms);

					perms = Files.getPosixFilePermissions(Paths.get(modedConnectorPath));
					if (perms.contains(PosixFilePermission.OTHERS_EXECUTE)) {

					} else {

					}

				} catch (IOException e) {

					// An error on one directory is printed and the loop still tries the other.
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * SELinux is enabled when getenforce reports Enforcing or Permissive. A missing command means
	 * it is not.
	 */
	private boolean checkSELinuxEnabled() {
		try {
			Process p = Runtime.getRuntime().exec(new String[] { "getenforce" });
			try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				String mode = br.readLine();
				p.waitFor();
				return mode != null && !mode.trim().equalsIgnoreCase("Disabled");
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Labels the connector binary copied into the config directory so that httpd may load it
	 * where SELinux is enabled.
	 */
	private void changesForConnectorBinaryInSELinux() throws ConnectorInstallerException {
		if (isLinux && checkSELinuxEnabled()) {
			String connectorPath = wsInfo.getWebServerDir() + File.separator + CONNECTOR_APACHE;
			String[] linuxCmdChconConnector = { "/bin/bash", "-c", "chcon -t httpd_modules_t -u system_u \"$1\"",
					"bash", connectorPath };
			try {
				Runtime.getRuntime().exec(linuxCmdChconConnector);
			} catch (IOException e) {
				throw new ConnectorInstallerException(
						RB.getString(this, "ConnectorInstaller.WriteFileErr", connectorPath));
			}
		}
	}

	/**
	 * Whether an Apache connector that is still configured uses the worker named after this
	 * cluster or instance.
	 */
	private boolean checkIfWorkerAlreadyConfiguredWithApache(String identity) throws ConnectorInstallerException {
		try {
			return new PropertyFileEditor().getListOfWorkers("Apache").contains(identity);
		} catch (IOException e) {
			throw new ConnectorInstallerException(
					RB.getString(this, "ConnectorInstaller.LoadFileErr", e.getMessage()));
		}
	}

	/**
	 * Only on Linux with /etc/redhat-release present. WSConfig.gcc set to 3 or 3.x forces the
	 * magic-number check, while any other value stops the release file from forcing it. Without
	 * that, the release number decides: 7 or 2 need nothing, anything else does. Returns true only
	 * when a resource name was chosen from the magic number.
	 */
	private boolean isNewGccVersionRequired() throws WSVersionNotSupportedException {
		if ((wsInfo.getOSName().compareToIgnoreCase("linux") == 0)
				&& (new File("/etc/redhat-release").exists() == true)) {
			String str = System.getProperty("WSConfig.gcc");
			// set when WSConfig.gcc names a compiler other than gcc 3
			boolean noGcc3 = false;
			boolean need2_8 = false;
			if (str != null) {
				if ((str.equals("3")) || (str.startsWith("3."))) {
					need2_8 = true;
				} else {
					noGcc3 = true;
				}
			}

			Runtime rt = Runtime.getRuntime();
			BufferedReader br = null;
			String cmd = "";
			boolean gcc2 = false;
			try {
				cmd = "cat /etc/redhat-release";
				Process p = rt.exec(cmd);
				br = new BufferedReader(new InputStreamReader(p.getInputStream()));
				String str1 = null;
				String str2 = "";
				while ((str1 = br.readLine()) != null) {
					int i = -1;
					int k = -1;
					if ((i = str1.indexOf("release ")) < 0)
						continue;
					// For "release 9 (x)" there is a space after the 9 but no dot, so k is that
					// space and the number is 9; for "release 7.3" the dot comes first and the
					// number is 7.
					i += "release ".length();
					int l = str1.indexOf(" ", i);
					int m = str1.indexOf(".", i);
					if ((l <= 0) && (m <= 0))
						break;
					if ((l > 0) && (m > 0)) {
						k = l < m ? l : m;
					} else if (l > 0) {
						k = l;
					} else {
						k = m;
					}
					str2 = str1.substring(i, k);
					int ver = Integer.parseInt(str2);

					CIUtil.logInfo(str1);
					if (Trace.ci) {
						Trace.trace("OS version: " + str2 + " (" + ver + ")");
					}
					if ((ver == 7) || (ver == 2))
						break;
					if (!noGcc3)
						need2_8 = true;
					if (Trace.ci)
						Trace.trace("connector built with gcc3 or compat-glibc-7.x rpm required");
					break;
				}

				p.waitFor();
			} catch (Exception e) {
				if (Trace.ci)
					Trace.trace("exception executing " + cmd + " continuing...");
			} finally {
				try {
					br.close();
				} catch (Exception e) {
				}
			}

			String newMMN = "";
			if (need2_8) {
				try {
					String[] env = new String[1];
					env[0] = "LD_LIBRARY_PATH=" + new File(new File(getServerBinPath()).getParent()).getParent()
							+ File.separatorChar + "lib";

					if (File.separatorChar == '/') {
						try {
							Process p = rt.exec("env");
							br = new BufferedReader(new InputStreamReader(p.getInputStream()));
							String ldPath = "";
							String temp = null;
							while ((temp = br.readLine()) != null) {

								if (temp.startsWith(LD_LIBRARY_PATH)) {
									int index = temp.indexOf('=');
									ldPath += temp.substring(index + 1);
									break;
								}
							}
							env[0] += File.pathSeparator + ldPath;
						} catch (Exception e) {
							System.out.println(e.getMessage());
						}
					}

					if (Trace.ci) {
						Trace.trace(env[0]);
					}
					cmd = getServerBinPath() + " -V";
					String temp = null;
					String str2 = "Module Magic Number: ";
					// Passing env to exec gives the child an environment holding only
					// LD_LIBRARY_PATH.
					Process p = rt.exec(cmd, env);
					br = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((temp = br.readLine()) != null) {
						int i;
						if ((i = temp.indexOf(str2)) < 0)
							continue;
						if (Trace.ci)
							Trace.trace(temp);
						i += str2.length();
						// Only the two listed magic numbers choose a gcc3 resource; any other
						// number sets apxs in wsInfo instead, and the method then returns false.
						if (temp.indexOf("20020628:", i) >= 0)
							newMMN = "20020628";
						else if (temp.indexOf("20020903:", i) >= 0)
							newMMN = "20020903";
						else {
							wsInfo.setApacheApxs(true);
						}
						break;
					}

					p.waitFor();
				} catch (WSVersionNotSupportedException e) {
					throw e;
				} catch (Exception e) {
					if (Trace.ci)
						Trace.trace("exception executing " + cmd + " continuing...");
				} finally {
					try {
						br.close();
					} catch (Exception e) {
					}
				}
				if (newMMN.length() > 0) {
					if (Trace.ci)
						Trace.trace("Using magic number " + newMMN + " to determine connector");
					// The resource becomes gcc3/mod_jk20.so followed by a dot and the magic
					// number, and one of the two numbers also lowers the accepted 2.0 build floor
					// to 40.
					resourceName = CONNECTOR_APACHE2_GCC3 + CONNECTOR_APACHE2 + "." + newMMN;

					CIUtil.logDebug("Using resource " + resourceName);
					if (newMMN == APACHE2_MMN_MAJOR_RH89) {
						apache2PatchLevel = AP_SERVER_PATCHLEVEL_RH89;
					}
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Runs the binary with -l under the same LD_LIBRARY_PATH setup as isValidVersion and passes if
	 * any stdout line mentions mod_so.c. If the binary cannot be run, support is assumed and only
	 * logged; if it runs and no such line appears, it throws.
	 */
	private void isDsoConfigured() throws ConnectorInstallerException {
		boolean connector = false;
		BufferedReader br = null;
		String cmd = "";
		try {
			// "-l" lists the modules compiled into the binary
			cmd = getServerBinPath() + " -l";
			String[] env = new String[1];
			Runtime rt = Runtime.getRuntime();
			env[0] = "LD_LIBRARY_PATH=" + new File(new File(getServerBinPath()).getParent()).getParent()
					+ File.separatorChar + "lib";
			if (File.separatorChar == '/') {
				try {
					Process p = rt.exec("env");
					br = new BufferedReader(new InputStreamReader(p.getInputStream()));

					String ldPath = "";
					String temp = null;
					while ((temp = br.readLine()) != null) {

						if (temp.startsWith(LD_LIBRARY_PATH)) {
							int index = temp.indexOf('=');
							ldPath += temp.substring(index + 1);
							break;
						}
					}
					env[0] += File.pathSeparator + ldPath;
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}
			}
			if (Trace.ci) {
				Trace.trace(env[0]);
			}

			ProcessBuilder pb = new ProcessBuilder(getServerBinPath(), "-l");
			Map<String, String> envMap = pb.environment();
			String ldPath = "";
			if (env[0].startsWith(LD_LIBRARY_PATH)) {
				int index = env[0].indexOf('=');
				ldPath += env[0].substring(index + 1);
			}
			envMap.put(LD_LIBRARY_PATH, ldPath);
			Process p = pb.start();

			br = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String str1 = null;
			while ((str1 = br.readLine()) != null) {

				System.out.println(str1);

			}

			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			while ((str1 = br.readLine()) != null) {

				if (Trace.ci)
					Trace.trace(str1);
				if (str1.indexOf("mod_so.c") < 0) {
					continue;
				}
				connector = true;
				break;
			}

			p.waitFor();
		} catch (Exception e) {
			CIUtil.logDebug(RB.getString(this, "CI.AssumeDSO", cmd));
			connector = true;
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}

		}

		if (!connector) {
			throw new ConnectorInstallerException(RB.getString(this, "CI.NoDSOSupport"));
		}
	}

	/**
	 * Major below 2 gives mod_jrun.c, major 2 or higher with minor below 2 gives mod_jrun20.c, and
	 * anything else mod_jrun22.c; for example 2.0.43 gives mod_jrun20.c.
	 */
	private String getModuleName() throws ConnectorInstallerException {
		String moduleName = (getMajorVersion(wsInfo.getApacheBinPath()) < 2) ? "mod_jrun.c"
				: ((getMinorVersion(wsInfo.getApacheBinPath()) < 2) ? "mod_jrun20.c" : "mod_jrun22.c");
		return moduleName;
	}

	/**
	 * Only when no name is cached: major 2 or higher with minor below 4 gives mod_jk22.so, with
	 * minor 4 or higher mod_jk24.so, and otherwise mod_jk.so; 2.0.43, for example, gives
	 * mod_jk22.so. A name already set by isNewGccVersionRequired is kept.
	 */
	String getResourceName() throws ConnectorInstallerException {
		if (resourceName == null) {
			if (getMajorVersion(wsInfo.getApacheBinPath()) >= 2
					&& (getMinorVersion(wsInfo.getApacheBinPath()) < 4)) {
				resourceName = CONNECTOR_APACHE22;
			} else if (getMajorVersion(wsInfo.getApacheBinPath()) >= 2
					&& (getMinorVersion(wsInfo.getApacheBinPath()) >= 4)) {
				resourceName = CONNECTOR_APACHE24;
			} else {
				resourceName = CONNECTOR_APACHE;
			}
		}
		return resourceName;
	}

	/**
	 * Whichever resource is chosen, it is installed as mod_jk.so, the file that install and
	 * removal both check.
	 */
	String getConnectorName() throws ConnectorInstallerException {
		return CONNECTOR_APACHE;
	}

	/**
	 * Extracts the chosen resource from wsInfo's resource path into docRoot under the fixed
	 * connector name.
	 */
	boolean copyFiles(File docRoot, boolean forceExtract) throws Exception {
		return CIUtil.extractConnector(wsInfo.getResourcePath() + getResourceName(),
				docRoot + File.separator + getConnectorName(), forceExtract);
	}

	/**
	 * Static, so it reads the class-wide version fields; a major of 0 triggers a probe through a
	 * throwaway installer whose parse writes those same fields, and 0 comes back if the probe
	 * reads no version.
	 */
	static protected int getMajorVersion(String binPath) throws ConnectorInstallerException {
		if (wsMajorVer == 0) {
			isValidVersion(binPath);
		}
		return wsMajorVer;
	}

	/**
	 * Because 0 is also the unset value, a 2.0.x server probes again on every call.
	 */
	static protected int getMinorVersion(String binPath) throws ConnectorInstallerException {

		if (wsMinorVer == 0) {
			isValidVersion(binPath);
		}
		return wsMinorVer;
	}

	/**
	 * The configured NT service name is preferred, and otherwise it is derived from the binary
	 * path; a failure leaves the name empty, so it is looked up again on the next call.
	 */
	private String getServiceName() {

		if (serviceName.length() == 0) {
			try {
				serviceName = wsInfo.getApacheNTServiceName();
				if (serviceName.length() == 0) {
					serviceName = new Win32Handler().getServiceNameFromPath(getServerBinPath());
				}
			} catch (java.lang.Exception e) {
			}
		}
		return serviceName;
	}

	/**
	 * Extracts the connector sources from this program's jar into the temp directory and writes a
	 * "sh -e" script that compiles with apxs, installs the result into the temp directory on major
	 * 2 or higher, and strips the connector file, then runs it. apxs2 is used only when apxs is
	 * missing beside the binary. The script is written before the apxs check, so the error message
	 * can name it.
	 */
	private boolean buildModuleFromSource(String tempDirName, String destHost)
			throws ConnectorInstallerException, IOException {
		String moduleName = (getMajorVersion(wsInfo.getApacheBinPath()) < 2) ? "jrun"
				: ((getMinorVersion(wsInfo.getApacheBinPath()) < 2) ? "jrun20" : "jrun22");

		String SRC_DIR = "connectors/src/";
		// A trailing separator lets the source file names be appended directly.
		tempDirName += File.separatorChar;
		String jarPath = CIUtil.getJarDir() + File.separator + CIUtil.getJarFilename();
		JarUtils ju = new JarUtils(jarPath);
		ju.extractToDir(SRC_DIR, tempDirName);

		String apxsPath = new File(getServerBinPath()).getParent() + File.separatorChar + "apxs";

		if (!(new File(apxsPath)).exists()) {
			String tempApxsPath = new File(getServerBinPath()).getParent() + File.separatorChar + "apxs2";
			if ((new File(tempApxsPath)).exists())
				apxsPath = tempApxsPath;
		}

		String apxsExtra = "";
		// An IPv6 destination host adds the USE_WINSOCK2 define to the compile; getByName may
		// resolve the host name.
		if (IPUtil.isIPv6Address(InetAddress.getByName(destHost))) {

			apxsExtra = " -DUSE_WINSOCK2";

		}
		// Each line ends in backslash-newline, so the shell reads the whole compile as one
		// command.
		String cmd = apxsPath + apxsExtra + " -c  -Wc,-w -n " + moduleName + " " + tempDirName + getModuleName()
				+ " \\\n" + tempDirName + "jrun_maptable_impl.c \\\n" + tempDirName + "jrun_mutex.c \\\n" + tempDirName
				+ "jrun_property.c \\\n" + tempDirName + "jrun_proxy.c \\\n" + tempDirName + "jrun_session.c \\\n"
				+ tempDirName + "jrun_utils.c \\\n" + tempDirName + "platform.c \n";

		String apxsAdd = "";
		if (getMajorVersion(wsInfo.getApacheBinPath()) >= 2) {
			apxsAdd = apxsPath + " -i -S LIBEXECDIR=" + tempDirName + " -n " + moduleName + " " + tempDirName + "mod_"
					+ moduleName + ".la\n";
		} else {
			apxsAdd = "\n";
		}

		String apxsAdd3 = "strip " + tempDirName + getConnectorName() + "\n";

		String scriptPath = tempDirName + "build_" + moduleName;
		FileWriter sfwr = new FileWriter(scriptPath);
		sfwr.write("#!/bin/sh -e\n");
		sfwr.write("#\n");
		sfwr.write("# To build Apache module " + moduleName + " for JRun/ColdFusion\n");
		sfwr.write("#\n");
		sfwr.write(cmd);
		sfwr.write(apxsAdd);
		sfwr.write(apxsAdd3);

		sfwr.close();
		CIUtil.makeExecutable(scriptPath);

		if (!(new File(apxsPath)).exists()) {
			throw new ConnectorInstallerException(
					RB.getString(this, "CI.ApacheNoApxs", apxsPath) + " "
							+ RB.getString(this, "CI.Apachehttpd-devel", null)
							+ RB.getString(this, "CI.ApacheFromSource", scriptPath));
		} else if (CIUtil.exec(scriptPath, true) != 0) {
			throw new ConnectorInstallerException(RB.getString(this, "CI.ApacheFromSource", scriptPath));

		}

		return true;
	}

	/**
	 * Builds an installer with only the server type and binary path set and turns any exception,
	 * including an unsupported version, into false; its parse still writes the class-wide version
	 * fields that getMajorVersion and getMinorVersion read.
	 */
	static public boolean isValidVersion(String apacheBin) {
		try {
			ApacheInstaller ai = new ApacheInstaller();
			ai.wsInfo = new WebServerInfo();
			ai.wsInfo.setWebServer("Apache");
			ai.wsInfo.setApacheBinPath(apacheBin);
			return ai.isValidVersion();
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Prints the result of probing a fixed Windows binary path.
	 */
	public static void main(String args[]) throws Exception {
		System.err.println("isValidVersion returns " + isValidVersion("d:\\apache2\\bin\\apache.exe"));
	}

}
