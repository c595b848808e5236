/*
 * Installs and removes an AJP connector for an nginx web server by generating include files in the
 * app server web server directory and editing nginx.conf through NginxConfEditor. Installation
 * checks PropertyFileEditor for an existing registration, resolves the nginx binary and its
 * nginx.sh script, and checks the output of "nginx.sh -V". It then extracts the module and writes
 * the load-module, index, upstream and location files before editing nginx.conf and recording the
 * entry. Removal deletes the entry, passes nginx.conf through the editor again and removes the
 * directory. The binary path, script path and server root are cached in fields after the first
 * lookup, and the script lookup depends on the binary lookup.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Subclass of WebServerInstaller for Nginx.
 */
public class NginxInstaller extends WebServerInstaller
{
		
	// CONF_FILE is appended to wsInfo.getWebServerDir().
	private String nginxConfPath = null;
	/**
	 * Cached binary path; null until getNginxBinPath resolves it.
	 */
	private String nginxBinPath = null;
	/**
	 * Cached path of nginx.sh beside the binary; null until getNginxScriptPath resolves it.
	 */
	private String nginxScriptPath = null;
	/**
	 * Cached parent of the configured web server directory, against which relative binary paths
	 * are resolved.
	 */
	private File nginxRoot = null;
	private String resourceName = null;
	private static final String LD_LIBRARY_PATH = "LD_LIBRARY_PATH";
	private static final String CONF_FILE = "/nginx.conf";

	// Unix binaries are found relative to the server root.
	private static final String unixBinPaths[] = { "sbin/nginx" };

	// Argument for nginx to send a signal to the master process.
	// Arguments can be stop, quit, reopen and reload.
	private static final String SIGNAL_ARG=" -s";
	
	// Argument for nginx to shutdown the process.
	private static final String STOP_ARG=" quit";
	
	// Argument for nginx to reload the config file.
	private static final String RELOAD_ARG=" reload";
	/**
	 * Module file name, used both as the extraction target and in the generated load_module
	 * directive.
	 */
	private static final String NGINX_CONNECTOR = "ngx_http_ajp_module.so";
	/**
	 * The three markers below must all appear on one line of the -V output to count as a
	 * dynamic-module build.
	 */
	private static final String NGINX_CONFIGURE_STR = "configure arguments:";
	private static final String NGINX_MODULE ="ngx_ajp_module";
	private static final String NGINX_DYNMAIC_MODULE_STR = "--add-dynamic-module";
	/**
	 * Minimum supported release 1.9.11, compared part by part in parseVersionStr.
	 */
	private static final int NGINX_MIN_MAJAOR_VERSION = 1;
	private static final int NGINX_MIN_MINOR_VERSION = 9;
	private static final int NGINX_MIN_BUILD_VERSION = 11;

    public NginxInstaller()
    {
        // Shown in the "version not supported" message; wsVersionStr stays unknown until
        // isValidVersion parses the real version.
        supportedVersionStr = "1.9.11. or higher and built with ngx_http_ajp_module as dynamic module.";
        wsVersionStr = CIConstants.UNKNOWN_VALUE;
    }
    
    
	@Override
	public void installConnector()
		throws Exception
	{
		// The restart choice comes from getStateWS, which here returns a fresh WebServerState
		// rather than probing the server.
		installConnector(getStateWS().isStarted());
	}
	
	@Override
	public void installConnector(boolean restart)
		throws Exception
	{
		boolean mod = false;
		
		PropertyFileEditor pfe = new PropertyFileEditor();
		// Non-null when this web server already has a registration in the property file.
		WebServerInfo wsi = pfe.findEntry(wsInfo);
		if(wsi != null) {
			// A refresh rewrites only ajp_upstream.conf (forceUpdate true skips the location
			// files) and returns without touching nginx.conf.
			if(wsInfo.isRefresh()) {
				// update existing connector
				// remove the existing upstream conf file and write it again
				String ajpupstreamConfPath = wsInfo.getAppServerWebServerDir()+File.separator+"ajp_upstream.conf";
				File fxml = new File (ajpupstreamConfPath);
				if(fxml.exists())
					fxml.delete();
				writeUpstreamAndLocationFile(wsInfo.getAppServerWebServerDir(),true);		
				if (restart)
					restartWS();
				return;
			} else {
				// An existing registration without refresh is an error, so a second install never
				// adds a second entry.
				throw new ConnectorInstallerException(RB.getString(this,
						"CI.WebServerAlreadyConfigured"));
			}
		}		
		// With no bin path supplied, the binary is searched under the server root; the lookup
		// throws if none is found.
		if(wsInfo.getNginxBinPath().length()==0)
		{
			wsInfo.setNginxBinPath(getNginxBinPath());
		}
		
		// intel-win64 and not flagged 32-bit gives bitness64; intel-win or a 32-bit flag gives
		// bitness32; any other platform leaves bitness unchanged.
		if((wsInfo.getPlatform()!=null) && (wsInfo.getPlatform().equals("intel-win64")) && (wsInfo.isWS32() == false))
		{
		    wsInfo.setBitnessValue("bitness64");
		}
		else if(((wsInfo.getPlatform()!=null) && (wsInfo.getPlatform().equals("intel-win"))) || (wsInfo.isWS32() == true))
		    wsInfo.setBitnessValue("bitness32");
				
		
		// Runs "nginx.sh -V"; isValidVersion throws on its own when neither the version nor the
		// build qualifies.
		if (!isValidVersion())
			throw new WSVersionNotSupportedException(RB.getString(this,
    			"CI.NginxMinVersion", wsVersionStr));
		
		// CONF_FILE starts with a slash, so a web server dir of /etc/nginx gives
		// /etc/nginx/nginx.conf.
		File fNginxConf = new File(wsInfo.getWebServerDir()+CONF_FILE);
		if (!fNginxConf.isFile()) {
			throw new ConnectorInstallerException(RB.getString(this,
				"ConnectorInstaller.InvalidConfigDir", fNginxConf.getParent(),
                wsInfo.getWebServerDisplay()));
		}
		NginxConfEditor nginxConf = new NginxConfEditor(fNginxConf);
		
		// A true result aborts as unconfigurable before any connector file is written.
		mod = nginxConf.readNginxFile();
		
		if (mod)
			throw new ConnectorInstallerException(RB.getString(this,
								"CI.WebServerUnconfigurable"));
		
		// Create the app server web server directory.
		File jrunWsDir = createAppServerWsDir();
		try
		{
			// Only an IOException from extraction is reported as not supported; other exceptions
			// propagate unchanged.
			copyFiles(jrunWsDir, wsInfo.isForcedExtract());
		}
		catch(IOException ie)
		{
			throw new ConnectorInstallerException(RB.getString(this,
								"CI.WebServerNotSupported"));
		}
		
		// Backed up before writeNginxFile changes it further down.
		CIUtil.backupFile(fNginxConf.getCanonicalPath());
		
		// forceUpdate false, so both the upstream file and the location files are written.
		writeUpstreamAndLocationFile(jrunWsDir,false);
		
		// Absolute module path: with directory /opt/ws/1 this yields "load_module
		// /opt/ws/1/ngx_http_ajp_module.so;".
		String connectorPath = jrunWsDir+File.separator+getConnectorName();
       	
		//Create AJP load module conf file
		File fAjpLoadModuleConf = new File(jrunWsDir+File.separator+"ajp_load_module.conf");
        BufferedWriter fwriter = null;
        try {
            fwriter = new BufferedWriter( new FileWriter(fAjpLoadModuleConf));
            PrintWriter writer = new PrintWriter(fwriter);
            writer.println("load_module "+connectorPath+";");            
            writer.close();
            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.CreateFile",
                    fAjpLoadModuleConf));
        } catch (Exception e) {
            throw new ConnectorInstallerException(RB.getString(this,
                    "ConnectorInstaller.WriteFileErr", fAjpLoadModuleConf));
        }
        
			
        //create ajp index conf file
        File fajpindexconf = new File(jrunWsDir+File.separator+"ajp_index.conf");
        BufferedWriter findexwriter = null;
        try {
            findexwriter = new BufferedWriter( new FileWriter(fajpindexconf));
            PrintWriter writer = new PrintWriter(findexwriter);
            writer.println("index index.cfm;");            
            writer.close();
            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.CreateFile",
            		fajpindexconf));
        } catch (Exception e) {
            throw new ConnectorInstallerException(RB.getString(this,
                    "ConnectorInstaller.WriteFileErr", fajpindexconf));
        }
        
        // nginx.conf is edited only after every include file exists in jrunWsDir.
        nginxConf.writeNginxFile(jrunWsDir);
        createReadmeFile();
        // The registration is written last, so an exception at any earlier step leaves no entry
        // recorded.
        pfe.updateEntry(jrunWsDir.getName(), wsInfo, jrunInfo);
        pfe.writePropertyFile();
        if (restart)
		    restartWS();
	}
	
	@Override
	public void removeConnector()
		throws Exception
	{
		removeConnector(getStateWS().isStarted());
	}
	
	
	@Override
	public void removeConnector(boolean restart)
		throws Exception
	{
		removeConnector(restart, true);
	}
	
	@Override
	public void removeConnector(boolean restart, boolean removeres)
			throws Exception
	{
		PropertyFileEditor pfe = new PropertyFileEditor();
		// Null when wsInfo came without a resolved directory; the registration is then looked up
		// and replaces wsInfo.
		File jrunWsDir = wsInfo.getAppServerWebServerDir();
		if (jrunWsDir == null) {
			wsInfo = pfe.findEntry(wsInfo);
			if(wsInfo == null)
				throw new ConnectorInstallerException(RB.getString(this,
							"CI.WebServerNotConfigured"));
			jrunWsDir = wsInfo.getAppServerWebServerDir();
		}
		
		if (Trace.ci) {
			Trace.trace("removeConnector(" + restart + "): jrunWsDir is "
		                + jrunWsDir);
			Trace.trace("removeConnector(): dir is " + wsInfo.getWebServerDir());
		}
		
		// The property entry is removed and saved before nginx.conf is touched.
		pfe.removeEntry(jrunWsDir.getName());
		pfe.writePropertyFile();
		
		// Same location as CONF_FILE builds during install.
		File fca = new File(wsInfo.getWebServerDir()+"/nginx.conf");
		NginxConfEditor nginxConf = new NginxConfEditor(fca);
        // Read and written back through the editor with no directory argument, unlike the install
        // call.
        nginxConf.readNginxFile();
        nginxConf.writeNginxFile();
		
		
		// removeres is passed through from the caller; the single-argument overload passes true.
		removeAppServerWsDir(removeres);
		
		if (restart)
			restartWS();
		
	}

	@Override
	public void modifyConnector()
		throws Exception
	{
		modifyConnector(getStateWS().isStarted());
	}	
	

	@Override
	public void modifyConnector(boolean restart)
		throws Exception
	{
		throw new ConnectorInstallerException("modifyConnector TBD");
	}
	
	@Override
	public void getConnectorConfig()
		throws Exception
	{
		throw new ConnectorInstallerException("getConnectorConfig TBD");
	}
	
	@Override
	public void restartWS()
		throws WebServerException
	{		
		// A stop failure is only logged, so start is still attempted; a start failure propagates
		// to the caller.
		try {
			stopWS();
		}
		catch (WebServerException wse) {
			CIUtil.logInfo(wse.getLocalizedMessage());
		}
		startWS();		
	}
	
	@Override
	public void startWS()
		throws WebServerException
	{
		// Nginx is not started on Windows.
		if (File.separatorChar=='\\') return;
		int ret = 0;
		boolean exceptionCaught = false;
		try {
			// Runs nginx.sh with no arguments; a nonzero exit code or any exception from exec
			// becomes a WebServerException.
			ret = CIUtil.exec(getNginxScriptPath());
		}
		catch(Exception e) {
			exceptionCaught = true;
		}
		if ((ret != 0) || exceptionCaught)
			throw new WebServerException(wsInfo.getWebServer(),
					RB.getString(this,
							"ConnectorInstaller.StartServiceErr",
							wsInfo.getWebServerDisplay()));
		CIUtil.logInfo(RB.getString(this,
				"ConnectorInstaller.StartService",
				wsInfo.getWebServerDisplay()));
	}


	
	@Override
	public void stopWS()
		throws WebServerException
	{
		// Nginx is not stopped on Windows.
		if (File.separatorChar=='\\') return;
		
		int ret = 0;	
		boolean exceptionCaught = false;
		try {			
			// SIGNAL_ARG and STOP_ARG each begin with a space, giving "<script> -s quit".
			ret = CIUtil.exec(getNginxScriptPath()+SIGNAL_ARG+STOP_ARG);
			//
			// After sending the signal, Give some time(500ms) to complete signal
			//
			Thread.sleep(500);
		}
		catch (InterruptedException e)
		{
			// An interrupted wait only prints the trace; the exit code from exec is still checked
			// below.
			e.printStackTrace();
		}
		catch(Exception e) {
			exceptionCaught = true;
		}
		if ((ret != 0) || exceptionCaught)
			throw new WebServerException(wsInfo.getWebServer(),
					RB.getString(this,
							"ConnectorInstaller.StopServiceErr",
							wsInfo.getWebServerDisplay()));
		CIUtil.logInfo(RB.getString(this,
				"ConnectorInstaller.StopService",
				wsInfo.getWebServerDisplay()));
	}
	
	@Override
	public WebServerState getStateWS()
		throws Exception
	{
		// Always a new default state; nothing is queried from the running server.
		return new WebServerState();
	}

	@Override
	public boolean isValidVersion()
		throws ConnectorInstallerException
	{
		boolean isVersionSupported = false;
		BufferedReader br  = null;
		String nginxVersion ="";
        try
        {
        	// Runs the script with -V; each stream is read in turn, stderr first.
        	String cmdArray[] = { getNginxScriptPath(), "-V"};
            Process obProcess = Runtime.getRuntime().exec(cmdArray);
            String sLine = null;

            /* get the child's stderr */
            br = new BufferedReader(new InputStreamReader(
                        obProcess.getErrorStream()));
            while ((sLine = br.readLine()) != null) {
            	// A line such as "nginx version: nginx/1.18.0" yields "1.18.0", taken after the
            	// first slash following "nginx".
            	int indxNginxVersion = sLine.indexOf("nginx version:");
            	int indxNginx = -1;
            	int indxSlash = -1;
            	if (indxNginxVersion >= 0
            			&& (indxNginx = sLine.indexOf("nginx",
            					indxNginxVersion)) >= 0 
            			&& (indxSlash = sLine.indexOf("/", indxNginx)) >= 0) {
            		wsVersionStr = sLine.substring(indxSlash+"/".length());
            		if (parseVersionStr(wsVersionStr)) {
            			CIUtil.logInfo(sLine);
            			if (!isVersionSupported)
            				isVersionSupported = true;
            		}
            		// A version line ends reading of this stream whether or not it parsed as
            		// supported.
            		break;
            	}
            	// Alternatively, a configure line naming the dynamic-module flag and the ajp
            	// module marks the build as supported.
            	if(sLine.contains(NGINX_CONFIGURE_STR) && 
            			sLine.contains(NGINX_DYNMAIC_MODULE_STR) &&
            			sLine.contains(NGINX_MODULE))
            	{
            		if(isVersionSupported == true)
            		{
            			break;
            		}
            		isVersionSupported = true;
            	}
            }
            
            /* get the child's stdout */
            br.close();
            br = new BufferedReader(new InputStreamReader(
                        obProcess.getInputStream()));
            while ((sLine = br.readLine()) != null) {
            	// Once support is established, remaining stdout lines are still read but ignored.
            	if(isVersionSupported == true) // if version info is found from stderr it will skip through execution
            		continue;            	
            	int indxNginxVersion = sLine.indexOf("nginx version:");
            	int indxNginx = -1;
            	int indxSlash = -1;
            	if (indxNginxVersion >= 0
            			&& (indxNginx = sLine.indexOf("nginx",
            					indxNginxVersion)) >= 0 
            			&& (indxSlash = sLine.indexOf("/", indxNginx)) >= 0) {
            		wsVersionStr = sLine.substring(indxSlash+"/".length());
            		if (parseVersionStr(wsVersionStr)) {
            			CIUtil.logInfo(sLine);
            			if (!isVersionSupported)
            				isVersionSupported = true;
            		}
            		break;
            	}
            	if(sLine.contains(NGINX_CONFIGURE_STR) && 
            			sLine.contains(NGINX_DYNMAIC_MODULE_STR) &&
            			sLine.contains(NGINX_MODULE))
            	{
            		if(isVersionSupported == true)
            		{
            			break;
            		}
            		isVersionSupported = true;
            	}
            }
            // Waits only after both streams have been read to their end.
            obProcess.waitFor();
            
        }
        catch (Exception e)
        {
            // Any failure here, including a missing script or a NumberFormatException from
            // parseVersionStr, is reported as a bad version.
            throw new ConnectorInstallerException(RB.getString(this,
						"CI.BadNginxVersion", nginxVersion,
	                        new File(getNginxScriptPath())));
        }
        finally
        {
        	// br is null if the process never started; the resulting exception is swallowed here.
        	try {br.close();} catch (Exception e) {}
        }

        
        // An unsupported result is logged and thrown, so this method returns only true.
        if(isVersionSupported == false) {
        	String err = RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr,
					supportedVersionStr);
    		CIUtil.logInfo(err);
    		throw new WSVersionNotSupportedException(err);
        }
                
        return isVersionSupported;
	}
	
	/**
     * Get the name of the connector.
     */
    @Override
    String getConnectorName()
    	throws ConnectorInstallerException
    {
        return NGINX_CONNECTOR;
    }    
    
	@Override
	boolean copyFiles(File jrunWsDir, boolean overwriteExistingConnector)
			throws Exception
	{
        // The resource path is joined to the name with no separator, so it must already end with
        // one.
        return CIUtil.extractConnector(wsInfo.getResourcePath()+getConnectorName(),
                                   jrunWsDir+File.separator+getConnectorName(),
                                   overwriteExistingConnector);
	}
	
    
    /**
     * Return the root server directory.
     */
    private File getServerRoot()
    {
    	if (nginxRoot == null) {
    		// For /usr/local/nginx/conf the root is /usr/local/nginx, under which sbin/nginx is
    		// looked for.
    		File wsconf = new File(wsInfo.getWebServerDir());
			nginxRoot = wsconf.getParentFile();
    	}
    	
        return nginxRoot;
    }

    /**
     * Return the Nginx nginx binary path.
     */
    private String getNginxBinPath()
			throws ConnectorInstallerException
    {
    	if (nginxBinPath == null) {
    		// A supplied path takes precedence and is cached without checking that the file
    		// exists.
    		if(wsInfo.getNginxBinPath().length() > 0)
    		{
    			nginxBinPath = wsInfo.getNginxBinPath();
    			CIUtil.logDebug(RB.getString(this, "CI.NginxBinPath",
    			        nginxBinPath));
    			return nginxBinPath;
    		}			
			else
			{
				File f=null;
				String[] paths;
				paths = unixBinPaths;
				for (int i=0; i< paths.length; i++) {
					// Absolute entries are used as they are; relative ones are resolved under the
					// server root.
					if (paths[i].charAt(0) == File.separatorChar)
						f = new File(paths[i]);
					else
						f = new File(getServerRoot(), paths[i]);
					
					if (f.isFile()) {
						nginxBinPath = f.getPath();
						CIUtil.logInfo(RB.getString(this, "CI.NginxBinPath",
						        nginxBinPath));
						return nginxBinPath;
					}
					else {
						CIUtil.logDebug(RB.getString(this,
								"ConnectorInstaller.FileNotFound", f.getPath()));
					}
				}
				// Reached only when no candidate path is an existing file.
				throw new ConnectorInstallerException(RB.getString(this,
					    "CI.BadNginxBinPath"));
			}			
    	}
        
        return nginxBinPath;
    }

    /**
     * Return the Nginx nginx script path.
     */
    private String getNginxScriptPath()
			throws ConnectorInstallerException
    {
    	if (nginxScriptPath == null) {
    		// The script must sit next to the binary: /usr/local/nginx/sbin/nginx gives
    		// /usr/local/nginx/sbin/nginx.sh.
    		File f=null, nginxBinFile = new File(getNginxBinPath());
			f = new File(nginxBinFile.getParent()+File.separator+"nginx.sh");
			if (f.isFile()) {
				nginxScriptPath =  f.getPath();
			}
			else {
				CIUtil.logDebug(RB.getString(
						this, "ConnectorInstaller.FileNotFound", f.getPath()));
				// A missing script is reported with the same message as a missing binary.
				throw new ConnectorInstallerException(RB.getString(this,
					    "CI.BadNginxBinPath"));
			}
    	}
        
        return nginxScriptPath;
    }

    private boolean parseVersionStr(String wsVersionStr) {
    	if (wsVersionStr == null)
    		return false;
    	// Split on dots and spaces, so a suffix after the patch number, as in "1.18.0 (Ubuntu)",
    	// is left aside.
    	StringTokenizer st = new StringTokenizer(wsVersionStr, ". ");

		// Fewer than three parts is treated as unsupported. A part that is not a number throws
		// NumberFormatException, which the caller reports as a bad version.
		if (st.countTokens() >= 3) {
			// Sets the version fields outside this method, so they keep the last parsed values
			// even when the result is false.
			wsMajorVer = Integer.parseInt(st.nextToken());
			wsMinorVer = Integer.parseInt(st.nextToken());
			wsBuildNum = Integer.parseInt(st.nextToken());
			if (Trace.ci)
				Trace.trace("version " + wsMajorVer + "." +
						wsMinorVer + "." + wsBuildNum);
			
			// Compared most significant part first: 1.10.0 passes on minor 10 > 9, while 1.9.10
			// fails on build 10 < 11.
			if (wsMajorVer > NGINX_MIN_MAJAOR_VERSION)
				return true;
			if (wsMajorVer < NGINX_MIN_MAJAOR_VERSION)
				return false;
			if (wsMinorVer > NGINX_MIN_MINOR_VERSION)
				return true;
			if (wsMinorVer < NGINX_MIN_MINOR_VERSION)
				return false;
			if (wsBuildNum >= NGINX_MIN_BUILD_VERSION)
				return true;
			else return false;
		}
		
		return false;
    }
    
    /**
     * Builds the upstream name and server list, either from a cluster in instances.xml or from a
     * single instance's server.xml. It then writes the upstream file and, unless forceUpdate is
     * set, the location files.
     */
    void writeUpstreamAndLocationFile(File jrunWsDir, boolean forceUpdate)
			throws ConnectorInstallerException
	{
    	
		OrderedProperties props = new OrderedProperties();
		String loadBalancerName = "";
		List<String> workerlist = new ArrayList<String>();
		Map<String,Map<String,String>> servermap =null;
		
		// A non-empty cluster name selects cluster mode; an empty cluster map leaves the name
		// empty and the server list empty.
		if(!(wsInfo.getClustername().equals(""))) {
			Map<String, Map<String,List<String>>> clustermap = wsInfo.getClusterMap();
			if(!clustermap.isEmpty()){
				loadBalancerName = wsInfo.getClustername();
				Map<String,List<String>> instancemap = clustermap.get(loadBalancerName);
				List<String> serverlist = instancemap.get("serverlist");
								
				//get instances.xml
				String parentdir = CIUtil.getJRunDir();
				File f = new File(parentdir);
				String instancesXmlPath = f.getParent()+File.separator+"instances.xml";
			
				
				ConfigParser instanceP = new ConfigParser(instancesXmlPath);
				// Maps each server name to its property map, from which remote, host, port,
				// directory and lbfactor are read.
				servermap = (Map) instanceP.doServerList();
				
				for(int i=0;i<serverlist.size();i++)
				{
					String server = serverlist.get(i);
					Map<String,String> serverpropsmap = servermap.get(server);
					
					lbfactor = servermap.get(server).get("lbfactor");
					if(lbfactor != null)
					lbfactor = servermap.get(server).get("lbfactor");
					else
					lbfactor = "1";	
																
					
					String host;
					// Remote servers take host and port from instances.xml; local ones read port
					// and jvmRoute from their own runtime/conf/server.xml and use the installer's
					// host name.
					boolean bRemote = Boolean.parseBoolean(serverpropsmap.get("remote"));
					if(bRemote == true )
					{
						port = servermap.get(server).get("port");
						workername = server;
						host = serverpropsmap.get("host");
					}
					else {
						String serverDir = serverpropsmap.get("directory");
												
						String servXml = serverDir+File.separator+"runtime"+File.separator+"conf"+File.separator+"server.xml";
						ConfigParser serverXmlP = new ConfigParser(servXml);
						
						String locPort = serverXmlP.getConnectorPort();
						// port and workername are not declared in this method, so a null from
						// server.xml leaves the value already held there.
						if(locPort!=null)
							port = locPort;
						String locjvmRoute = serverXmlP.getjvmRoute();
						if(locjvmRoute!=null)
						workername = locjvmRoute;
						
						host = wsInfo.getHostName();
					}
					workerlist.add(host+":"+port);
				}
				
 		    }
		} else {
			String parentdir = CIUtil.getJarDir(); //get jarDir
			File f = new File(parentdir);
			// Three levels above the jar dir: /a/b/c/d gives
			// /a/<instancename>/runtime/conf/server.xml.
			String instancesXmlPath = f.getParentFile().getParentFile().getParent()+File.separator+wsInfo.getInstancename()+File.separator+"runtime"+File.separator+"conf"+File.separator+"server.xml";
					
			ConfigParser serverXmlP = new ConfigParser(instancesXmlPath);
			
			String locPort = serverXmlP.getConnectorPort();
			if(locPort!=null)
				port = serverXmlP.getConnectorPort();
			String locjvmRoute = serverXmlP.getjvmRoute();
			if(locjvmRoute!=null)
				workername = serverXmlP.getjvmRoute();
			
			String host = wsInfo.getHostName();		
			// In single-instance mode the upstream is named after the jvmRoute, which ajp_pass
			// then references.
			loadBalancerName = workername;
			workerlist.add(host+":"+port);
						
		}		
	
		props.put("name",loadBalancerName);
		// Stored as an ArrayList, which writeUpstreamConf casts back to read the servers.
		props.put("servers",workerlist);		
		
		writeUpstreamConf(jrunWsDir, props);
		// On refresh only the upstream file is regenerated; existing location files stay as they
		// are.
		if (!forceUpdate) {
			writeLocationConf(jrunWsDir,loadBalancerName);
		}
	}
    
    
    /**
     * Writes an upstream block, for two servers: "upstream lb {", "ajp_lb;", "server h1:8012;",
     * "server h2:8012;", "keepalive n;", "}".
     */
    void writeUpstreamConf(File jrunWsDir, OrderedProperties props)
							throws ConnectorInstallerException
    {
        String ajpupstreamConfPath = jrunWsDir+File.separator+"ajp_upstream.conf";

        BufferedWriter bw = null;
        PrintWriter writer = null;
        try {
            bw = new BufferedWriter( new FileWriter(ajpupstreamConfPath));
            writer = new PrintWriter(bw);
            writer.println("upstream "+props.getProperty("name")+" {");
            ArrayList<String> servers = (ArrayList<String>) props.get("servers");
            
            int num_servers = 0;
            
            num_servers = servers.size();
            
            // Load balancing is declared only for more than one server; a single server gets a
            // plain entry.
            if(num_servers > 1)
            	writer.println("\tajp_lb;");
            
            for (int i=0;i<num_servers;i++)
            {
            	String value = servers.get(i);
            	writer.println("\t"+"server "+value+";");
            }
            
            writer.println("\tkeepalive "+wsInfo.getReuseCount()+";");
            writer.println("}");
                        
            writer.flush();
            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",
            	        ajpupstreamConfPath));
        }
        catch (IOException ie) {
            throw new ConnectorInstallerException(RB.getString(this,
                "ConnectorInstaller.CommitFileErr", ajpupstreamConfPath));
        }
        finally {
        	// writer is null when the file could not be opened; that exception is swallowed here.
        	try {writer.close();} catch (Exception e) {}
        }       
    }

    
    
    
    /**
     * Writes ajp_location_properties.conf first, because ajp_location.conf includes it by absolute
     * path for every CF mapping.
     */
    void writeLocationConf(File jrunWsDir, String ajpproxypass)
							throws ConnectorInstallerException
	{
    	String path = jrunWsDir+File.separator+"ajp_location_properties.conf";
		
		BufferedWriter bw = null;
		PrintWriter pw = null;
		try {
			bw = new BufferedWriter( new FileWriter(path));
			pw = new PrintWriter(bw);
     
			// The pass target is the upstream name, tying these locations to the block written by
			// writeUpstreamConf.
			pw.println("ajp_pass "+ajpproxypass+";");
			pw.println("ajp_keep_conn on;");
			
			String debuglevel = "info";
			if(wsInfo.isVerboseEnable())
				debuglevel = "debug";
			
			// The log directory comes from wsInfo rather than from the jrunWsDir argument; verbose
			// mode raises the level from info to debug.
			pw.println("error_log "+wsInfo.getAppServerWebServerDir()+File.separator+"ngx_http_ajp.log "+debuglevel+";");
			
			pw.flush();
			
			CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",
			        path));
		}
		catch (IOException ie) {
		    throw new ConnectorInstallerException(RB.getString(this,
		        "ConnectorInstaller.CommitFileErr", path));
		}
		finally {
			try {pw.close();} catch (Exception e) {}
		}
		
		
		String pathloc = jrunWsDir+File.separator+"ajp_location.conf";
		
		bw = null;
		pw = null;
		try {
			bw = new BufferedWriter( new FileWriter(pathloc));
			pw = new PrintWriter(bw);
			
			// Serves /cf_scripts directly from the configured path instead of passing it over AJP.
			pw.println("location /cf_scripts {");
			pw.println("\talias "+wsInfo.getCfscriptsPath()+";");
			pw.println("}");
			
			Vector defaultBlockedURLs = wsInfo.getDefaultBlockedURLs();
			for(int i=0;i<defaultBlockedURLs.size();i++)
			{
				// Each blocked pattern becomes a regex location that denies all access.
				pw.println("location ~ "+defaultBlockedURLs.elementAt(i)+" {");
				pw.println("\tdeny all;");
				pw.println("}");
			}
			
			Vector defaultCFMappings = wsInfo.getDefaultCFMappings();
			for(int i=0;i<defaultCFMappings.size();i++)
			{				
				pw.println("location ~ "+defaultCFMappings.elementAt(i)+" {");
				// Each CF mapping regex pulls in the ajp_pass settings written above.
				pw.println("\tinclude "+path+";");
				pw.println("}");
			}
			
				
			
			pw.flush();
			
			CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",
			        pathloc));
		}
		catch (IOException ie) {
		    throw new ConnectorInstallerException(RB.getString(this,
		        "ConnectorInstaller.CommitFileErr", pathloc));
		}
		finally {
			try {pw.close();} catch (Exception e) {}
		}	
	}
}
