package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Connector Installer for SunJWS
 */

public class SunJWSInstaller extends WebServerInstaller {

	/**
	 * Matched by substring anywhere in a line of WebServer.inf; the value is whatever follows the
	 * first '=' on that line.
	 */
	private static final String MAJOR_VERSION_STRING_IPLANET = "PRODUCT_VERSION";

	private static final String MINOR_VERSION_STRING_PLANET = "PRODUCT_SP_VERSION";

	private static final String FULL_VERSION_STRING_IPLANET = "PRODUCT_FULL_VERSION";

	private static final String OBJ_CONF_FILE = "/obj.conf";

	private static final String MAGNUS_CONF_FILE = "/magnus.conf";

	private static final String MIME_TYPES_FILE = "/mime.types";

	public static final String WSINFO_FILE = "WebServer.inf";

	/* In Windows if started as a service */
	private static final String SERVER_BIN_WIN_START = "startsvr.bat";

	/**
	 * Cached result of getServiceName; it stays empty until a start script yields a name, so the
	 * lookup is retried on every call until then.
	 */
	private String serviceName = "";

	private static final String SERVER7_BIN_WIN_START = "startserv.bat";

	private static final String SERVER7_BIN_WIN_STOP = "stopserv.bat";

	private static final String SERVER7_BIN_UNIX_START = "startserv";

	private static final String SERVER7_BIN_UNIX_STOP = "stopserv";

	private static final String SERVER_BIN_UNIX_START = "/start";

	private static final String SERVER_BIN_UNIX_STOP = "/stop";

	private static final int IPLANET_VERSION_MAJOR_7 = 7;

	/**
	 * Highest service-pack number accepted with major version 7; checkValidVersion accepts 7.1
	 * through 7.8 and rejects a minor of 0.
	 */
	private static final int IPLANET_VERSION_MINOR_7 = 8;

	private static final String CONNECTOR_WIN = "nsapi_redirect.dll";

	private static final String CONNECTOR_UNIX = "nsapi_redirect.so";

	/**
	 * Package-private; the static isValidVersion(String) builds a throwaway instance with only the
	 * web-server dir set.
	 */
	SunJWSInstaller() {
		super();
		supportedVersionStr = "Sun Java System Web Server 7.0 upto updater 8";
		wsVersionStr = CIConstants.UNKNOWN_VALUE;
	}

	/**
	 * Install/configure connector for SunJWS. Assumes the web-server is
	 * installed.
	 */
	@Override
	public void installConnector() throws Exception {
		// On non-Windows the state is always unknown, which isStarted reports as started, so the
		// server is restarted after install.
		boolean start = getStateWS().isStarted();
		installConnector(start);
	}

	/**
	 * Install/configure connector for SunJWS. Assumes the web-server is
	 * installed.
	 */
	@Override
	public void installConnector(boolean restart) throws Exception {
		// Points at the obj.conf file itself, so isFile confirms the config directory holds
		// obj.conf; the error reports its parent directory.
		File confDir = new File(wsInfo.getWebServerDir() + OBJ_CONF_FILE);
		// check whether web-server config dir is valid
		if (!confDir.isFile()) {
			throw new ConnectorInstallerException(RB.getString(this,
					"ConnectorInstaller.InvalidConfigDir", confDir
							.getParent(), wsInfo.getWebServerDisplay()));
		}
		PropertyFileEditor editor = new PropertyFileEditor();
		// An existing entry means this server is already configured: a refresh only rewrites
		// workers.properties and optionally restarts, anything else fails.
		WebServerInfo entry = editor.findEntry(wsInfo);
		if (entry != null) {
			if (wsInfo.isRefresh()) {
				String workerFile = wsInfo.getAppServerWebServerDir()
						+ File.separator + "workers.properties";
				File workerFilePtr = new File(workerFile);
				if (workerFilePtr.exists()) {
					workerFilePtr.delete();
				}
				writeConnectorPropertiesFile(workerFile, "");
				if (restart) {
					restartWS();
				}
				return;
			} else {
				throw new ConnectorInstallerException(RB.getString(this,
						"CI.WebServerAlreadyConfigured"));
			}
		}
		// fail if web-server version is not supported
		if (!isValidVersion()) {
			throw new WSVersionNotSupportedException(RB.getString(this,
					"ConnectorInstaller.WSVersionNotSupported", wsVersionStr,
					supportedVersionStr));
		}
		
		iPlanetConfEditor magnusConfEditor = new iPlanetConfEditor(new File(
				wsInfo.getWebServerDir() + MAGNUS_CONF_FILE), wsInfo.isColdFusion());
		iPlanetConfEditor objConfEditor = new iPlanetConfEditor(confDir,
				wsInfo.isColdFusion());
		// Read existing configuration
		magnusConfEditor.readFile();
		objConfEditor.readFile();
		// backup existing configuration
		CIUtil.backupFile(wsInfo.getWebServerDir() + OBJ_CONF_FILE);
		CIUtil.backupFile(wsInfo.getWebServerDir() + MAGNUS_CONF_FILE);
		// set WS bitness
		if (wsInfo.isWS32() || wsInfo.getPlatform().startsWith("intel-win"))
		{
			// Windows platforms are always treated as 32-bit, whatever isWS32 reports.
			wsInfo.setBitnessValue("bitness32");
		}
		else
		{
			wsInfo.setBitnessValue("bitness64");
		}
		// create destination dir for connector files
		File destDir = createAppServerWsDir();
		try {
			// extract connector
			String source = wsInfo.getResourcePath() + getConnectorName();
			String connector = destDir + File.separator + getConnectorName();
			CIUtil.extractConnector(source, connector, wsInfo.isForcedExtract());
			String workerFile = destDir
					+ File.separator + "workers.properties";
			// write connector properties
			writeConnectorPropertiesFile(workerFile, "");
			// connector settings for magnus.conf and obj.conf
			OrderedProperties nsConf = new OrderedProperties();
			// The same property set is handed to both the magnus.conf and obj.conf editors; funcs
			// names the init and service functions loaded from the connector library.
			nsConf.put("shlib", connector);
			nsConf.put("funcs", "jk_init,jk_service");
			nsConf.put("fn", "jk_init");
			nsConf.put("worker_file", workerFile);
			if (wsInfo.isVerboseEnable()) {
				nsConf.put("log_level", "debug");
			} else {
				nsConf.put("log_level", "info");
			}
			// Log and shared-memory files live under the app-server web-server dir, beside
			// workers.properties.
			nsConf.put("log_file", wsInfo.getAppServerWebServerDir()+File.separator+"nsapi.log");
			nsConf.put("shm_file", wsInfo.getAppServerWebServerDir()+File.separator+"jk_shm");
			// The cluster name takes priority over the default worker name when set.
			nsConf.put("worker", getWorkerName());
			nsConf.put("CfscriptsPath",wsInfo.getCfscriptsPath());
				
			magnusConfEditor.insert(nsConf, wsInfo.getDefaultCFMappings());
			objConfEditor.insert(nsConf, wsInfo.getDefaultCFMappings());
			// create readme file
			createReadmeFile();

			// The entry is keyed by the connector directory name; removeConnector removes it by
			// the same name.
			editor.updateEntry(destDir.getName(), wsInfo, jrunInfo);
			editor.writePropertyFile();
		} catch (java.io.IOException ex) {
			throw new ConnectorInstallerException(RB.getString(this,
					"CI.WebServerNotSupported"));
		} catch (Exception ex) {
			throw ex;
		}
		// add CF mimes to mime.type file.
		try {
			// Best effort: only for ColdFusion and only when mime.types could be read; a failure
			// here never aborts an install that already succeeded.
			if (wsInfo.isColdFusion()) {
				iPlanetConfEditor mimeTypesofile = new iPlanetConfEditor(new File(
						wsInfo.getWebServerDir() + MIME_TYPES_FILE), wsInfo.isColdFusion());
				boolean mimeRead = mimeTypesofile.readFile();
				if (mimeRead) {
					mimeTypesofile.writeFile();
				}
			}
		} catch (Exception ex) {
			// ignore, best effort only
		}
		// start the web-server
		if (restart) {
			restartWS();
		}
	}

	private String getWorkerName() {
		// A null, empty or whitespace-only cluster name falls back to the default worker name.
		if(wsInfo.getClustername() == null || wsInfo.getClustername().trim().length() == 0){
			return workername;
		}
		else{
			return wsInfo.getClustername();
		}		
		
	}

	/**
	 * Remove/unconfigure connector for Sun Java System WebServer. Assumes
	 * the web-server is installed.
	 */
	@Override
	public void removeConnector() throws Exception {
		boolean start = getStateWS().isStarted();
		removeConnector(start);
	}

	/**
	 * Remove/unconfigure connector for Sun Java System WebServer. Assumes
	 * the web-server is installed.
	 */
	@Override
	public void removeConnector(boolean restart) throws Exception {
		removeConnector(restart, true);
	}

	/**
	 * Remove/unconfigure connector for Sun Java System WebServer. Assumes
	 * the web-server is installed.
	 */
	@Override
	public void removeConnector(boolean restart, boolean deleteFiles) throws Exception {
		PropertyFileEditor editor = new PropertyFileEditor();
		File wsInstallDir = wsInfo.getAppServerWebServerDir();
		// Without a known app-server dir, wsInfo is replaced by the stored entry; no entry means
		// the server was never configured.
		if (null == wsInstallDir) {
			wsInfo = editor.findEntry(wsInfo);
			if (null == wsInfo) {
				throw new ConnectorInstallerException(RB.getString(this,
						"CI.WebServerNotConfigured"));
			}
			wsInstallDir = wsInfo.getAppServerWebServerDir();
		}

		// unmap CF
		try {
			File magnusConfFile = new File(wsInfo.getWebServerDir()
					+ MAGNUS_CONF_FILE);
			iPlanetConfEditor magnusConfEditor = new iPlanetConfEditor(
					magnusConfFile, wsInfo.isColdFusion());
			File objConfFile = new File(wsInfo.getWebServerDir()
					+ OBJ_CONF_FILE);
			iPlanetConfEditor objConfEditor = new iPlanetConfEditor(
					objConfFile, wsInfo.isColdFusion());
			// Both files are always attempted; if neither can be read this is only logged and
			// removal still proceeds.
			boolean magnusRead = magnusConfEditor.readFile();
			boolean objRead = objConfEditor.readFile();
			if (!magnusRead && !objRead) { // if configs can't be read
				CIUtil.logDebug(RB.getString(this, "CI.NoConfigInConf",
						wsInfo.getWebServer(), wsInfo.getWebServerDir()));
			}
			// remove returns the connector directory each config referred to; a mismatch with the
			// registered dir is logged, not fatal.
			File magnusDir = magnusConfEditor.remove();
			File objDir = objConfEditor.remove();

			if (null != magnusDir
					&& 0 != magnusDir.compareTo(wsInstallDir)) {
				CIUtil.logDebug(RB.getString(this,
						"CI.ConfigNoMatch", wsInstallDir
								.getPath(), magnusDir.getPath(), magnusConfFile
								.getPath()));
			}
			if (null != objDir && 0 != objDir.compareTo(wsInstallDir)) {
				CIUtil.logDebug(RB.getString(this,
						"CI.ConfigNoMatch", wsInstallDir
								.getPath(), objDir.getPath(), objConfFile
								.getPath()));
			}
		} catch (java.io.IOException ex) {
			CIUtil.logDebug(ex.getMessage());
		}

		// Windows : stop the web-server before removing the connector files.
		if (restart && (File.separatorChar == '\\')) {
			// A stop failure is ignored so file removal and the property update still run.
			try {
				stopWS();
			} catch (Exception ex) { // ignore it
			}
		}
		
		// remove web-server directory and its contents
		removeAppServerWsDir(deleteFiles);

		// update the property file
		editor.removeEntry(wsInstallDir.getName());
		editor.writePropertyFile();

		// bring the web-server into original state
		if (restart) {
			// Windows was already stopped above, so it only needs starting; elsewhere a full
			// restart is done.
			if (File.separatorChar == '\\') {
				startWS();
			} else {
				restartWS();
			}
		}
	}

	/**
	 * Modify the existing connector
	 */
	public void modifyConnector() throws Exception {
		boolean start = getStateWS().isStarted();
		modifyConnector(start);
	}

	/**
	 * Modify the existing connector
	 */
	public void modifyConnector(boolean restart) throws Exception {
		throw new ConnectorInstallerException("modifyConnector TBD");
	}

	/**
	 * Returns connector configuration
	 */
	public void getConnectorConfig() throws Exception {
		throw new ConnectorInstallerException("getConnectorConfig TBD");
	}

	/**
	 * Start web-server service or daemon
	 *
	 * @throws WebServerException
	 *             if the server fails for some reason to start
	 *
	 */
	public void startWS() throws WebServerException {
		if (File.separatorChar == '\\') {
			try {
				// for NT as service
				if (new Win32Handler().startNTService(getServiceName())) {
					CIUtil.logInfo(RB.getString(this,
							"ConnectorInstaller.StartNTService",
							getServiceName()));
					return;
				}
			} catch (Exception ex) {
				// ignore
			}
			// Reached when the service start returns false or throws.
			throw new WebServerException(wsInfo.getWebServer(), RB.getString(
					this, "ConnectorInstaller.StartNTServiceErr",
					getServiceName()));
		} else {
			File path = null;
			try {
				// For example, with config dir /opt/ws/https-h/config it runs
				// /opt/ws/https-h/start, and on -1 falls back to /opt/ws/https-h/bin/startserv.
				if (-1 == CIUtil.exec(getServerRoot() + SERVER_BIN_UNIX_START,
						false)) {
					path = new File(wsInfo.getWebServerDir());
					CIUtil.exec(path.getParent() + "/bin/"
							+ SERVER7_BIN_UNIX_START, false);
				}
				CIUtil
						.logInfo(RB.getString(this,
								"ConnectorInstaller.StartService", wsInfo.getWebServerDisplay()));
			} catch (Exception e) {
				throw new WebServerException(wsInfo.getWebServer(), RB
						.getString(this,
								"ConnectorInstaller.StartServiceErr", wsInfo.getWebServerDisplay()));
			}
		}
	}

	/**
	 * Stop web-server service or daemon
	 *
	 * @throws WebServerException
	 *             if the stop fails for some reason
	 *
	 */
	public void stopWS() throws WebServerException {
		if (File.separatorChar == '\\') {
			try {
				// stop web server on windows
				if (new Win32Handler().stopNTService(getServiceName())) {
					CIUtil.logInfo(RB.getString(this,
							"ConnectorInstaller.StopService", getServiceName()));
					return;
				}
			} catch (Exception ex) {
				// ignore
			}
			throw new WebServerException(wsInfo.getWebServer(), RB.getString(
					this, "ConnectorInstaller.StopNTServiceErr",
					getServiceName()));
		} else {
			File path = null;
			try {
				// Same fallback as startWS: the older stop script first, then bin/stopserv when
				// exec returns -1.
				if (-1 == CIUtil.exec(getServerRoot() + SERVER_BIN_UNIX_STOP,
						false)) {
					path = new File(wsInfo.getWebServerDir());
					CIUtil.exec(path.getParent() + "/bin/"
							+ SERVER7_BIN_UNIX_STOP, false);
				}
				CIUtil.logInfo(RB.getString(this,
						"ConnectorInstaller.StopService", wsInfo.getWebServerDisplay()));
			} catch (Exception e) {
				throw new WebServerException(wsInfo.getWebServer(), RB
						.getString(this,
								"ConnectorInstaller.StopServiceErr", wsInfo.getWebServerDisplay()));
			}
		}
	}

	/**
	 * Restart web-server service or daemon
	 */
	public void restartWS() throws WebServerException {
		// A stop failure throws, so start is then skipped.
		stopWS();
		startWS();
	}

	/**
	 * Get web-server state (Running/Stopped)
	 *
	 * @return WebServerState object
	 */
	public WebServerState getStateWS() {

		WebServerState state = new WebServerState();
		if (File.separatorChar == '\\') {
			// Only Windows can report a real state, via the NT service named in the start script.
			state = getNTServiceState(getServiceName());
		} else {
			// the state is not determined on non-Windows platforms
			state.setUnknown();
		}
		if (Trace.ci) {
			Trace.trace(wsInfo.getWebServerDisplay() + " state is " + state);
		}
		return state;
	}

	/*
	 * Returns the NT service name, read from the server start script
	 *
	 * @return service name or an empty string
	 */
	private String getServiceName() {
		// Takes the first line of the form "net start NAME" where NAME has no spaces, e.g. "net
		// start https-h" gives "https-h"; returns empty if none is found.
		if (serviceName.length() == 0 && File.separatorChar == '\\') {
			BufferedReader br = null;
			try {
				// get name of the server running as service
				try {
					// Tries startsvr.bat in the server root first, then bin\startserv.bat.
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(new File(getServerRoot(),
									SERVER_BIN_WIN_START))));
				} catch (Exception e) {
					// fall back to the start script in the bin directory
					br = new BufferedReader(new InputStreamReader(
							new FileInputStream(new File(getServerRoot()
									.concat("\\bin\\"), SERVER7_BIN_WIN_START))));
				}
				String line = null;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					String str = null;
					if (line.startsWith("net")) {
						str = line.substring(line.indexOf("net") + "net".length()).trim();
						if (!str.startsWith("start")) {
							continue;
						}
						str = str.substring(str.indexOf("start")
								+ "start".length()).trim();
						if (str.indexOf(" ") != -1) {
							continue;
						}
						serviceName = str;
						break;
					}
				}
			} catch (Exception e) {
				// ignore any exception
			}
			finally {
				try {
					br.close();
				}
				catch (Exception ex) {
				}
			}
		}
		return serviceName;
	}

	/*
	 * checks whether the Web-server version is valid
	 * 
	 * @return is supported or not
	 */
	public boolean isValidVersion() {
		// For config dir /opt/ws/https-h/config this reads /opt/ws/setup/WebServer.inf.
		String wsInfoStr = new File(getServerRoot()).getParent()
				+ File.separator + "setup" + File.separator + WSINFO_FILE;
		
		return checkValidVersion(wsInfoStr);
	}

	/**
	 * Returns the parent directory of the web-server config directory
	 *
	 * @return server root of the web-server
	 */
	String getServerRoot() {
		return new File(wsInfo.getWebServerDir()).getParent();
	}

	/*
	 * checks whether the Web-server version is valid
	 *
	 * @return is supported or not
	 */
	boolean checkValidVersion(String filename) {
		BufferedReader br = null;
		try {
			File service = new File(filename);
			br = new BufferedReader(new FileReader(service));
			String line = null;
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf(MAJOR_VERSION_STRING_IPLANET);
				if (idx >= 0) {
					idx = line.indexOf("=") + 1;
					if (idx == -1) {
						continue;
					}
					// Parsed as a double and truncated, so "7.0" gives 7.
					wsMajorVer = (int) Double.parseDouble(line
							.substring(idx).trim());
					continue;
				}
				idx = line.indexOf(MINOR_VERSION_STRING_PLANET);
				if (idx >= 0) {
					idx = line.indexOf("=") + 1;
					if (idx == -1) {
						continue;
					}
					// Must be a plain integer; any parse error is caught below and the version is
					// reported unsupported.
					wsMinorVer = Integer.parseInt(line.substring(
							idx).trim());
					continue;
				}
				idx = line.indexOf(FULL_VERSION_STRING_IPLANET);
				if (idx >= 0) {
					idx = line.indexOf("=") + 1;
					if (idx == -1) {
						continue;
					}
					wsVersionStr = line.substring(idx).trim();
				}
			}
			// A missing major or minor entry means unsupported.
			if (0 == wsMajorVer || 0 == wsMinorVer) {
				return false;
			}
			if (wsMajorVer == IPLANET_VERSION_MAJOR_7
					&& wsMinorVer <= IPLANET_VERSION_MINOR_7) {
				return true;
			}
		} catch (Exception ex) {
			// Any read or parse failure reports the version as unsupported.
			if (Trace.ci) {
				ex.printStackTrace();
			}
		}
		finally {
			try {
				br.close();
			}
			catch (Exception ex) {
				// ignore
			}
		}
		return false;
	}

	/**
	 * Returns the connector name
	 *
	 */
	@Override
	String getConnectorName() {
		// The path separator picks the Windows DLL or the Unix shared library.
		return (File.separatorChar == '\\') ? CONNECTOR_WIN : CONNECTOR_UNIX;
	}

	/*
	 * Copies the connector into the given directory
	 *
	 * @param dir destination directory
	 *
	 * @return true if its successfully copied or false
	 */
	@Override
	boolean copyFiles(File dir, boolean force) throws Exception {
		// extract connector binary
		return CIUtil.extractConnector(wsInfo.getResourcePath()
				+ getConnectorName(), dir + File.separator + getConnectorName(), force);
	}

	/*
	 * Checks whether the web-server version is valid or not
	 *
	 * @param webserverDir full path of the web-server config directory
	 */
	public static boolean isValidVersion(String webserverDir) {
		// Any failure, including a bad directory, is reported as unsupported rather than thrown.
		try {
			SunJWSInstaller installer = new SunJWSInstaller();
			installer.wsInfo = new WebServerInfo();
			installer.wsInfo.setWebServer("SunJWS");
			installer.wsInfo.setWebServerDirectory(webserverDir);
			return installer.isValidVersion();
		} catch (Exception ex) {
			// ignore
		}
		return false;
	}

}
