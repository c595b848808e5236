/*
 * Installs web server connectors through a common base class: a factory loads the subclass named
 * after the web server type, and the subclasses do the install, remove, start and stop work. The
 * shared helpers create and remove the numbered configuration directory kept per connector and
 * write the README, worker, URI mapping, redirector and IP restriction files into it.
 * writeConnectorPropertiesFile reads server data from instances.xml or server.xml and calls
 * getWorkerProperties and then writeWorkerFile once per server, so one worker file builds up
 * entries across calls. The fields port, workername and lbfactor are instance state that each of
 * those calls overwrites, while wsMajorVer and wsMinorVer are static and shared by every
 * installer.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public abstract class WebServerInstaller {
    // config file names
    protected static final String serversFile = "instances.xml";
    /**
     * Joined under an instance directory as <instance>/runtime/conf/server.xml to find that
     * server's connector port and jvmRoute.
     */
    protected static final String serverFile = "server.xml";
    protected static final String conf = "conf";
    protected static final String runtime = "runtime";
    /**
     * Written as the connection pool size only for SunJWS; IIS takes its size from wsInfo instead.
     */
    protected static final String sunone_connectionpoolsize = "100";
    /**
     * Defaults used when server.xml gives no connector port or jvmRoute;
     * writeConnectorPropertiesFile overwrites them per server, so a later server with neither
     * value keeps the previous server's port and worker name.
     */
    protected String port = "8012";
    protected String workername = "standalone";
    protected String lbfactor = "1";
    protected boolean restartRequired = false;

    protected WebServerInfo wsInfo;
    protected CIJndi jrunInfo;
    /**
     * Static, so a version set by one installer instance is seen by every other instance in the
     * same JVM.
     */
    protected static int wsMajorVer=0, wsMinorVer=0;
    protected int wsBuildNum=0;
    protected String wsVersionStr="";
    protected String supportedVersionStr="";

    /**
     * Builds the class name from the type string, so type "IIS" loads IISInstaller in this package
     * through its no-argument constructor. An unknown type, a class that is not a
     * WebServerInstaller, or a failed construction all end as the same WSNotSupported error;
     * wsInfo and jrunInfo are set only after construction succeeds.
     */
    public static WebServerInstaller createObject(WebServerInfo wsInfo, CIJndi jrunInfo)
		throws ConnectorInstallerException
    {
        WebServerInstaller wsInstaller=null;
        PrintWriter writer =null;
        // Called before the lookup, with true only when application server details were supplied.
        wsInfo.dump(jrunInfo!=null);

        String wsType = wsInfo.getWebServer();
        // create new WebServerInstaller subclass
        try {
			Class classDefinition =
			Class.forName("com.adobe.coldfusion.connector.connectorinstaller." + wsType + "Installer");
			wsInstaller = (WebServerInstaller) classDefinition.newInstance();
			wsInstaller.wsInfo = wsInfo;
			wsInstaller.jrunInfo = jrunInfo;
        }
        catch (Exception ex) {
            throw new ConnectorInstallerException(RB.getString(
				ConnectorInstaller.class, "ConnectorInstaller.WSNotSupported", wsType));
        }

        return wsInstaller;
    }

    public static WebServerInstaller createObject(WebServerInfo wsInfo)
		throws ConnectorInstallerException
    {
    	// Passes null, so dump is told that no application server details exist.
    	return createObject(wsInfo, null);
    }

    abstract public void installConnector() throws Exception;
    abstract public void installConnector(boolean restart) throws Exception;
    abstract public void removeConnector() throws Exception;
    abstract public void removeConnector(boolean backup) throws Exception;
    abstract public void removeConnector(boolean backup, boolean restart) throws Exception;
    abstract public void modifyConnector() throws Exception;
    abstract public void modifyConnector(boolean restart) throws Exception;
    abstract public void getConnectorConfig() throws Exception;
    abstract public void restartWS() throws WebServerException;
    abstract public void startWS() throws WebServerException;
    abstract public void stopWS() throws WebServerException;
    abstract public WebServerState getStateWS() throws Exception;
    abstract public boolean isValidVersion() throws ConnectorInstallerException;
    abstract String getConnectorName() throws ConnectorInstallerException;
    abstract boolean copyFiles(File dir, boolean overwrite) throws Exception;

    public boolean upgradeConnector() throws Exception {
        // Restarts around the upgrade only when the web server is running now, so a stopped server
        // stays stopped.
        return upgradeConnector(getStateWS().isStarted()) ;
    }

    public boolean upgradeConnector(boolean bRestart) throws Exception {
        boolean isUpgraded = false;
        File appserverWsDir = wsInfo.getAppServerWebServerDir();

        if (appserverWsDir == null) {
            // look up the existing entry for this web server
            PropertyFileEditor propEditor = new PropertyFileEditor();
            // Replaces this installer's wsInfo with the stored entry, so every later call uses the
            // recorded numbered directory.
            wsInfo = propEditor.findEntry(wsInfo);

            if (wsInfo == null)  {
                throw new ConnectorInstallerException(
                    RB.getString(this, "CI.WebServerNotConfigured"));
            }
            appserverWsDir = wsInfo.getAppServerWebServerDir();
        }

        // now copy the files over
        try {
			// A failed stop is only logged; the files are copied either way.
			if (bRestart) {
				stopWS();
			}
		} catch (WebServerException e) {
			CIUtil.logInfo(e.getLocalizedMessage());
		}
        // Passes overwrite=true, so existing connector files are replaced: Apache's module in its
        // configuration directory, where installConnector put it, the others in the numbered one.
        isUpgraded = copyFiles(this instanceof ApacheInstaller ? new File(wsInfo.getWebServerDir()) : appserverWsDir, true);
        try {
			// A failed start is likewise only logged, so the result depends only on what copyFiles
			// returned.
			if (bRestart) {
				startWS();
			}
		} catch (WebServerException e) {
			CIUtil.logInfo(e.getLocalizedMessage());
		}

        return isUpgraded;
    }



    WebServerState getNTServiceState(String serviceName) {
        // Uses the service name as the display name in log and trace output.
        return getNTServiceState(serviceName, serviceName);
    }

    WebServerState getNTServiceState(String serviceName, String displayName) {
        WebServerState wsState = new WebServerState();

        try {
        	// first check if its disabled
        	if (new Win32Handler().isNTServiceDisabled(serviceName)) {
        		wsState.setDisabled();
        		CIUtil.logInfo(RB.getString(this, "CI.WebServerDisabled", displayName));
        	}
        	int statusCode = new Win32Handler().statusNTService(serviceName);

        	if (statusCode == Win32NativeHandler.SERVICE_STOPPED) {
        		wsState.setStopped();
        	} else if (statusCode == Win32NativeHandler.SERVICE_ERROR) {
        		// ignore
        	} else {
        		wsState.setStarted();
        	}
        } catch (Exception e) {
            // An exception from either native call marks the state unknown.
            wsState.setUnknown();
        }
        if (Trace.ci) Trace.trace(displayName + " (" + serviceName +") service state is " + wsState);
        return wsState;
    }

    String getServerstoreFile() {
        // The store file sits in this connector's numbered directory, so createAppServerWsDir or a
        // stored entry must have set that directory first.
        File storeFile = new File(wsInfo.getAppServerWebServerDir(), "jrunserver.store");
        return FileUtils.normalizeSeparator(storeFile.getPath());
    }

    File createReadmeFile() throws ConnectorInstallerException
    {
        // Plain text written into the numbered directory to record which web server it belongs to;
        // the file is overwritten on each call.
        File readmeFile = new File(wsInfo.getAppServerWebServerDir(), "README");
        try
        {
	        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(readmeFile)));
	        pw.println("This file was created by the ColdFusion Connector Installer.");
	        pw.println("Do not delete this directory or the files in it because your web server");
	        pw.println("configuration files contain references to the files in this directory.\n");
	        pw.println("web server: " + wsInfo.getWebServer());
            // wsVersionStr starts empty, so the version line is printed only after a subclass has
            // filled it.
            if (wsVersionStr.length() > 0)
            pw.println("web server version: " + wsVersionStr);
            if(wsInfo.getWebServer().equals("IIS")) {
            	// The cast holds only when the type string "IIS" came with an IISInstaller; any
            	// exception here, including a failed cast, is reported as a write error for the
            	// README.
            	pw.println("IIS web site: " + ((IISInstaller)this).getSiteDisplayStr());
            }
            else
            	pw.println("directory: " + wsInfo.getWebServerDir());
	        pw.close();
	        CIUtil.logDebug(
		        RB.getString(this, "ConnectorInstaller.CreateFile", readmeFile));
		} catch (Exception e) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WriteFileErr",
				readmeFile));
		}
        return readmeFile;
    }

    /**
     * Does nothing when the directory is already set and returns it as is, so repeated calls reuse
     * one number.
     */
    File createAppServerWsDir() throws ConnectorInstallerException
    {
        // Locate a free numbered directory under the connector config
        // directory that's not in use, then create it.

        if (wsInfo.getAppServerWebServerDir() == null) {
            // The configuration files for this connector will be installed in
            // [config dir]/[num], where [num] is the first free number from 1
            String jrunDir = CIUtil.getJRunDir();
            boolean bDir = false;

            // Takes the first number whose path is not a directory and can be created. If 1 and 2
            // exist, 3 is used. A plain file with that name makes mkdir fail, so the number is
            // logged and skipped; when nothing is there and mkdir still fails, no number can be
            // created and the search ends.
            for (int i = 1; i < Integer.MAX_VALUE; i++) {
                // Numbers are tried against the connector config directory, for example
                // <jrunDir>/1, then <jrunDir>/2.
                File d = new File(jrunDir + File.separator + i);

                if (! d.isDirectory()) {
                    if (d.mkdir()) {
                        wsInfo.setAppServerWebServerDir(d);
                        bDir = true;
                        break;
                    } else {
                        CIUtil.logDebug(RB.getString(
							ConnectorInstaller.class, "ConnectorInstaller.WriteDirErr", d));
                        if (! d.exists()) {
                            break;
                        }
                    }
                }
            }

            // The message names the whole range searched, as <jrunDir>/1-2147483647.
            if (! bDir) {
                throw new ConnectorInstallerException(RB.getString(
					ConnectorInstaller.class, "ConnectorInstaller.WriteDirErr",
					jrunDir + File.separator + "1-" + Integer.MAX_VALUE));
            }
            // fix UNIX permissions on the new folder
            CIUtil.makeExecutableAndWritable(wsInfo.getAppServerWebServerDir().getPath());
        }
        return wsInfo.getAppServerWebServerDir();
    }

    /**
     * With backup true the directory is copied before deletion; clearing the field afterwards lets
     * a later createAppServerWsDir pick a new free number.
     */
    void removeAppServerWsDir(boolean backup) throws IOException {
        // Delete this connector's numbered config directory.

        if (backup) {
            CIUtil.backupDir(wsInfo.getAppServerWebServerDir());
        }
        CIUtil.deleteDir(wsInfo.getAppServerWebServerDir());
        wsInfo.setAppServerWebServerDir(null);
    }

    /**
     * Base version returns an empty set; the overload below fills in the real keys.
     */
    OrderedProperties getConnectorProperties(String connectorPath)
		throws ConnectorInstallerException {
		return new OrderedProperties();
    }

    /**
     * Collects the connector settings; LogFile and shmFile need the numbered directory set, since
     * its path and its parent are read here.
     */
    OrderedProperties getConnectorProperties(String connectorPath, String workerspath, String uriworkerspath, 
    		String iprestrictionpropsPath) throws ConnectorInstallerException {
		OrderedProperties props = new OrderedProperties();

	    props.put("sofile", connectorPath);
	    props.put("workerfile", workerspath);
	    props.put("workerFileReloadInterval", String.valueOf(wsInfo.getWorkerFileReloadInterval()));
	    props.put("iprestriction", iprestrictionpropsPath);
	    props.put("uriworkermapfile", uriworkerspath);
	    // The log file sits in this connector's numbered directory, e.g. <dir>/mod_jk.log.
	    props.put("LogFile", wsInfo.getAppServerWebServerDir()
				+ File.separator + "mod_jk.log");
	    // The shared memory file is shared by every site, in the shm directory beside the
	    // numbered directories, so it outlives the removal of the site that wrote mod_jk.conf.
	    props.put("shmFile",wsInfo.getAppServerWebServerDir().getParent()
				+ File.separator + "shm" + File.separator + "jk_shm");
	    // Unlike LogFile, this log lies directly in the connector config directory and serves all
	    // connectors.
	    props.put("GlobalLogFile", CIUtil.getJRunDir() + File.separator + "mod_jk.log");
	    // Verbose mode raises the level from info to debug; the same rule applies to the
	    // redirector's log_level.
	    if(wsInfo.isVerboseEnable())
	    	props.put("LogLevel", "debug");
	    else
	    	props.put("LogLevel", "info");
	    props.put("LogStampFormat", "[%a %b %d %H:%M:%S %Y] ");
	    props.put("CfscriptsPath", wsInfo.getCfscriptsPath());
		return props;
    }


	/**
	 * Collects one worker's settings for writeWorkerFile. connectionpoolsize is set only for
	 * SunJWS and IIS, and maxReuseConnections only when the reuse count is nonzero, so
	 * writeWorkerFile finds those keys null in the other cases and skips their lines.
	 */
	OrderedProperties getWorkerProperties(String workername, String hostname, 
		  String portName, String protocol, 
          String lbfactor, String jvmRoute) {
		OrderedProperties props = new OrderedProperties();
		props.put("workerName", workername);
		props.put("hostname", hostname);
	    props.put("portName", portName);
	    props.put("protocol", protocol);
	    props.put("lbfactor", lbfactor);
	    props.put("jvmroute", jvmRoute);
	    
	    if(wsInfo.getWebServer().equalsIgnoreCase("SunJWS")) {
	    	props.put("connectionpoolsize", sunone_connectionpoolsize);    	
	    }
	    else if(wsInfo.getWebServer().equalsIgnoreCase("IIS"))
	    	props.put("connectionpoolsize", String.valueOf(wsInfo.getConnectionPoolSize()));    	
		
	    props.put("connectionPoolTimeout", String.valueOf(wsInfo.getConnectionTimeout()));
	    if(wsInfo.getReuseCount() != 0)
	    	props.put("maxReuseConnections", String.valueOf(wsInfo.getReuseCount()));
	    return props;
    }


    
    /**
     * Collects the IIS redirector settings; the boolean options are stored as the strings "true"
     * or "false".
     */
    OrderedProperties getRedirectorProperties(String extension_uri, String log_file,
	    String worker_file, String worker_mount_file, String ip_restriction_file_Path) {
  
		OrderedProperties props = new OrderedProperties();
	    props.put("extension_uri", extension_uri) ;
	    props.put("log_file", log_file) ;
	    if(wsInfo.isVerboseEnable())
	    	props.put("log_level", "debug");
	    else
	    	props.put("log_level", "info");
	    props.put("worker_file",worker_file) ;
	    props.put("worker_mount_file",worker_mount_file) ;

		if (wsInfo.isBufferEnable())
			props.put("iis_buffer_enable", "true");
		else
	    	props.put("iis_buffer_enable", "false");
        
	    props.put("ip_restriction_file", ip_restriction_file_Path);
		// Stored as a Boolean object, not a string, unlike the other values.
		props.put("enable_chunked_encoding", true);
	    props.put("auth_complete", "1");
	    if(wsInfo.isSetSkipCustomErros()) {
	    	props.put("iis_skip_custom_errors_enable", "true");
	    }
	    else
	    	props.put("iis_skip_custom_errors_enable", "false");
	    return props;
	}

	/**
	 * Rebuilds the whole worker file: the existing lines are read into memory, this worker's lines
	 * are appended, and the file is rewritten, so each call adds one worker to the file.
	 */
	boolean writeWorkerFile(String path, OrderedProperties props)
        throws ConnectorInstallerException {
        Vector workerData = new Vector(50,25);
        PrintWriter writer = null;
        BufferedReader reader = null;

        boolean workerlbexists = false;
        boolean workerlistexists = false;
        String stickysession = "true";

        if(new File(path).exists()){
            try {
                reader = new BufferedReader(new FileReader(path));
                String line = null;
                while((line = reader.readLine()) != null){
					// With a cluster, the cluster's worker.list line and its type line are tracked
					// so that neither is written a second time.
					if (!wsInfo.getClustername().equals("")) {
					    String workerlb = "worker." + wsInfo.getClustername() + ".type"; 
					    String workerlist = "worker.list=" + wsInfo.getClustername();
					    if (line.indexOf(workerlist) != -1){
							workerlistexists = true;
						}
					    // The line after the type entry is taken to be the balance_workers list
					    // that this method writes right after it. For example, with cluster c1
					    // holding w1, adding w2 turns "worker.c1.balance_workers=w1" into
					    // "worker.c1.balance_workers=w1,w2".
					    if(line.indexOf(workerlb) != -1) {
						    workerlbexists = true;
						    workerData.addElement(line);
							// append this worker to the line following the cluster type entry
							line = reader.readLine();
							if (line != null)
								line = line.concat("," + props.getProperty("workerName"));
					    }
					}
					workerData.addElement(line);
                }
            } catch (IOException io){
                throw new ConnectorInstallerException(RB.getString(
					this, "ConnectorInstaller.LoadFileErr", path));
            } finally {
                try {
                    if (reader != null)
                    	reader.close();
                } catch (IOException e) {
                }
            }
        }
        // Without a cluster a worker.list line for this worker is appended on every call; with a
        // cluster the list names the cluster and is added only once.
        if (wsInfo.getClustername().equals(""))
        	workerData.addElement("worker.list=" + props.getProperty("workerName"));
        else { 
        	if(!workerlistexists)
        		workerData.addElement("worker.list=" + wsInfo.getClustername());
        }
        // println of "\n" gives an empty line plus a line break, so each call leaves two blank
        // lines between blocks.
        workerData.addElement("\n");
        
        if (!wsInfo.getClustername().equals("")) {
        	// The load-balancer block is written only for the first worker in the cluster; later
        	// workers join it through the balance_workers line above.
        	if(!workerlbexists) {
        		workerData.addElement("worker." + wsInfo.getClustername() + ".type=lb");
	            workerData.addElement("worker." + wsInfo.getClustername() + ".balance_workers=" + props.getProperty("workerName"));
        		Map cMap = wsInfo.getClusterMap();
        		// Expects an entry for the cluster name in the cluster map; stickysession stays
        		// "true" when that entry has no setting.
        		Map<String,Object> map = (Map)cMap.get(wsInfo.getClustername());
        		String sticky = (String)map.get("stickysession");
        		if(sticky !=null)
        			stickysession = sticky;
        		workerData.addElement("worker." + wsInfo.getClustername() + ".sticky_session="
        				+ stickysession);
        	}
        }
        workerData.addElement("\n");
        workerData.addElement("worker." + props.getProperty("workerName") + ".type=" + props.getProperty("protocol"));
        workerData.addElement("worker." + props.getProperty("workerName") + ".host=" + props.getProperty("hostname"));
        workerData.addElement("worker." + props.getProperty("workerName") + ".port=" + props.getProperty("portName"));

        if(wsInfo.getWebServer().equalsIgnoreCase("SunJWS") || 
        		wsInfo.getWebServer().equalsIgnoreCase("IIS")) {
            workerData.addElement("worker." + props.getProperty("workerName") + ".connection_pool_size=" + props.getProperty("connectionpoolsize"));
        }
        if(props.getProperty("connectionPoolTimeout") != null)
        	workerData.addElement("worker." + props.getProperty("workerName") + ".connection_pool_timeout=" + props.getProperty("connectionPoolTimeout"));
        if(props.getProperty("maxReuseConnections") != null) {
        	// Written only for IIS and only when the count is nonzero, even though
        	// getWorkerProperties also adds the key for other servers.
        	if( ( Integer.parseInt(props.getProperty("maxReuseConnections")) != 0) && (this instanceof IISInstaller) )
        	workerData.addElement("worker." + props.getProperty("workerName") + ".max_reuse_connections=" + 
        			props.getProperty("maxReuseConnections"));
        }
        // Load factor and route matter only to a load-balancer worker, so non-cluster workers omit
        // them.
        if (!wsInfo.getClustername().equals("")) {        
            workerData.addElement("worker." + props.getProperty("workerName") + ".lbfactor=" + props.getProperty("lbfactor"));
            workerData.addElement("worker." + props.getProperty("workerName") + ".route=" + props.getProperty("jvmroute"));
        }
        try {
            // FileWriter truncates the file, which is safe here only because the old lines are
            // already held in workerData.
            writer = new PrintWriter( new BufferedWriter( new FileWriter(path)));
            for(int i=0;i<workerData.size(); i++)
                writer.println((String)workerData.elementAt(i));
            writer.flush();
        }catch(IOException io) {
            throw new ConnectorInstallerException(RB.getString(
				this, "ConnectorInstaller.CommitFileErr", path));
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

	/**
	 * Writes one line per default ColdFusion mapping as "<mapping> = <workername>", replacing any
	 * earlier file; the cluster path passes the cluster name so that requests go to the load
	 * balancer.
	 */
	boolean writeUriWorkerMapFile(String path, String workername)
        throws ConnectorInstallerException {

        Vector uriworkerData = new Vector(50,25);
        PrintWriter writer = null;

        Vector mappings = wsInfo.getDefaultCFMappings();
        for(int i=0; i<mappings.size(); i++) {
            uriworkerData.addElement( mappings.elementAt(i) + " = " + workername);
        }

        try {
            writer = new PrintWriter( new BufferedWriter( new FileWriter(path)));
            for(int i=0;i<uriworkerData.size(); i++)
                writer.println((String)uriworkerData.elementAt(i));
            writer.flush();
        }catch(IOException io) {
            throw new ConnectorInstallerException(RB.getString(
				this, "ConnectorInstaller.CommitFileErr", path));
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        return true;
	}

    /**
     * Writes only these eight keys, each as "key= value", replacing any earlier file; the IP
     * restriction and chunked encoding entries in the properties are not written here.
     */
    boolean writeRedirectFile(String path, OrderedProperties props)
        throws Exception {

        Vector redirectData = new Vector(20);
        PrintWriter writer = null;

        redirectData.addElement("extension_uri= " + props.getProperty("extension_uri"));
        redirectData.addElement("log_file= " + props.getProperty("log_file"));
        redirectData.addElement("log_level= " + props.getProperty("log_level"));
        redirectData.addElement("worker_file= " +props.getProperty("worker_file"));
        redirectData.addElement("worker_mount_file= " +props.getProperty("worker_mount_file"));
        redirectData.addElement("iis_buffer_enable= " + props.getProperty("iis_buffer_enable"));
        redirectData.addElement("auth_complete= " +props.getProperty("auth_complete"));
        redirectData.addElement("iis_skip_custom_errors_enable= " + props.getProperty("iis_skip_custom_errors_enable"));

        try {
            writer = new PrintWriter( new BufferedWriter( new FileWriter(path)));
            for(int i=0;i<redirectData.size(); i++)
                writer.println((String)redirectData.elementAt(i));
            writer.flush();
        }catch(IOException io) {
            throw new ConnectorInstallerException(RB.getString(
				this, "ConnectorInstaller.CommitFileErr", path));
        } finally {
            try {
                writer.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Writes each default URL restriction pattern as "<pattern>=<allowedIPs>", so every pattern
     * gets the same list of addresses, replacing any earlier file.
     */
    void writeIPRestrictionFile(String path, String allowedIPs)
        throws Exception {

        PrintWriter writer = null;

	    Vector mappings = wsInfo.getDefaultURLRestriction();
    	
        try {
            writer = new PrintWriter( new BufferedWriter( new FileWriter(path)));
            for(int i=0;i<mappings.size(); i++)
                writer.println((String)mappings.elementAt(i) + "=" + allowedIPs);
            writer.flush();            
        }catch(IOException io) {
            throw new ConnectorInstallerException(RB.getString(
				this, "ConnectorInstaller.CommitFileErr", path));
        } finally {
            try {
               if (writer != null)
            		writer.close();
            } catch (Exception e) {
            }
        }
    }

    void writeConnectorPropertiesFile(String workerpropsPath, String uriworkerpropsPath) throws ConnectorInstallerException {
		// Cluster mode: each server in the cluster's serverlist is looked up in instances.xml and
		// added to the worker file through its own writeWorkerFile call.
		if(!wsInfo.getClustername().equals("")) {
			Map cMap = wsInfo.getClusterMap();
			// An empty cluster map writes neither the worker file nor the mapping file.
			if(!cMap.isEmpty()) {
				Map<String,Object> map = (Map)cMap.get(wsInfo.getClustername());
				ArrayList<String> servers = (ArrayList)map.get("serverlist");
				String jrundir = CIUtil.getJRunDir();
				// instances.xml is read from the parent of the connector config directory.
				String configdir = new File(jrundir).getParent();
				String serverXml = configdir + File.separator + serversFile;
				ConfigParser cp = new ConfigParser(serverXml);
				Map serverMap = cp.doServerList();
				for(int i=0;i<servers.size();i++) {
					String server = servers.get(i);
					Map<String,Object> innermap = (Map)serverMap.get(server);
					String lb = (String)innermap.get("lbfactor");
					// lbfactor is reset to "1" when a server has no value, so it is not carried
					// over from the previous server.
					if(lb !=null)
						lbfactor = lb;
					else
						lbfactor = "1";
					String remote = (String)innermap.get("remote");
					// A remote server takes host, port and jvmroute from instances.xml, and its
					// worker is named after the server.
					if(Boolean.parseBoolean(remote)) {
						port = (String)innermap.get("port");
						workername = server;
                    	String host = (String)innermap.get("host");
                    	OrderedProperties workerprops = getWorkerProperties(workername, host, port, "ajp13", 
								lbfactor, (String)innermap.get("jvmroute"));
                        writeWorkerFile(workerpropsPath, workerprops);						
					}
					else {
						// A local server takes its port and jvmRoute from its own server.xml and
						// uses the configured host name; the jvmRoute serves as both the worker
						// name and its route.
						String serverPath = (String)innermap.get("directory");
						String serverfile = serverPath + File.separator + runtime + File.separator + conf
											+ File.separator + serverFile;
						ConfigParser cp1 = new ConfigParser(serverfile);
						String connectorport = cp1.getConnectorPort();
						if(connectorport != null)
							port = connectorport;
						String jvmroute = cp1.getjvmRoute();
						if(jvmroute != null)
							workername = jvmroute;
						OrderedProperties workerprops = getWorkerProperties(workername, wsInfo.getHostName(), port, "ajp13", 
								lbfactor, workername);
						writeWorkerFile(workerpropsPath, workerprops);
					}
				}	
				// An empty path skips the mapping file, so the worker file can be written on its
				// own.
				if(!uriworkerpropsPath.equals(""))
					writeUriWorkerMapFile(uriworkerpropsPath, wsInfo.getClustername());
			}
		}
		else {
			// Goes three levels up from the jar directory and then into the instance: with jar
			// directory /a/b/c/d this reads /a/<instance>/runtime/conf/server.xml.
			String serverfile = new File(CIUtil.getJarDir()).getParentFile().getParentFile().getParent() 
			+ File.separator + wsInfo.getInstancename() + File.separator + runtime + File.separator + conf
			+ File.separator + serverFile;
			ConfigParser cp1 = new ConfigParser(serverfile);
			if(cp1.getConnectorPort() != null)
				port = cp1.getConnectorPort();
			if(cp1.getjvmRoute() !=null)
				workername = cp1.getjvmRoute();
			// The worker name also serves as its route; lbfactor keeps its field value because no
			// cluster is involved.
			OrderedProperties workerprops = getWorkerProperties(workername, wsInfo.getHostName(), port, "ajp13", 
					lbfactor, workername);
			writeWorkerFile(workerpropsPath, workerprops);
			if(!uriworkerpropsPath.equals(""))
			writeUriWorkerMapFile(uriworkerpropsPath, workername);
		}
	}
}
