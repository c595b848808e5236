/*
 * Installs, refreshes and removes the ISAPI redirector DLL for IIS on Windows, working through
 * three channels. Native metabase calls through Win32Handler serve IIS 5 and 6, an external
 * command tool run once per step serves IIS 7 and later, and a PropertyFileEditor record tracks
 * which sites carry a connector. installConnector checks the version and the IISAdmin service,
 * sorts the target site against the IISWebSites lists, extracts the DLL, configures IIS, and then
 * writes the workers, URI map, IP restriction and redirector files before recording the entry.
 * removeConnector undoes the IIS settings, points a site back at the global connector when one is
 * recorded, then deletes the directory and the entry. Metabase key "0" means the all-sites global
 * configuration, and several helpers briefly swap the shared wsInfo field for the global entry.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

/**
 *	Installer implementation for IIS web server on Windows.
 */
public class IISInstaller extends WebServerInstaller {
	
	//name of the filter we install, we also look for this name when checking if 
	//the filter is installed
	private static final String APPSERVER_FILTER_NAME = "tomcat";
	/**
	 * Description passed with the filter name to setIISJrunFilter and shown in the filter log and
	 * error messages.
	 */
	private static final String APPSERVER_FILTER_DESC = "tomcat";	
	//name of web service extension to add
	private static final String APPSERVER_WEBSVCEXT_NAME = "Jakarta Tomcat";
	/**
	 * Application tag passed with each web service extension registration in
	 * setWebServiceExtension.
	 */
	private static final String APPSERVER_APP_TAG = "Macromedia Servers";
	/**
	 * Group id passed with the tag when a web service extension is registered.
	 */
	private static final String APPSERVER_GROUP_ID = "MACRSRV";
	/**
	 * Quoted display form of the web service, used only in the start and stop log and error
	 * messages.
	 */
	private static final String SERVICE_DISPLAY_NAME = "\"World Wide Web Publishing Service\"";
	/**
	 * Service that startWS and stopWS control and getStateWS reports; its running state decides
	 * whether the no-argument entry points restart IIS.
	 */
	private static final String W3SVC_SERVICE_NAME = "W3SVC";
	/**
	 * Checked at the start of both install and remove; a service that is both disabled and stopped
	 * aborts the operation.
	 */
	private static final String IISADMIN_SERVICE_NAME = "IISAdmin";
	//name used for alias and dir
	private static final String APPSERVER_SCRIPTS_DIR = "jakarta";
	/**
	 * Alias of the second virtual directory, which points at the cfscripts path rather than at the
	 * connector directory.
	 */
	private static final String CFSCRIPTS_DIR = "cf_scripts";
	//the internal major versions supported. These are inclusive.
	private static final int IIS_VERSION_MAJOR_MIN = 5; 
	/**
	 * isValidVersion accepts majors 5 through 10 inclusive, so a reported major of 11 is rejected.
	 */
	private static final int IIS_VERSION_MAJOR_MAX = 10;
	//the versions supported, this is used for information back to the user.
	private static final String VERSIONS_SUPPORTED = "4.x, 5.x, 6.x, 7.x, 8.x, 10.x";
	
	//the files we need to copy that are specific to this class. 
	protected static final String IIS_CONNECTORS = "isapi_redirect.dll";
		
	//flag set for the case when the version of WS is IIS 6
	private boolean isIIS6 = false;
	
	//interface to native implementation for certain Win32 services
	protected Win32Handler handler;
	
	/**
	 * Entries are "extension,type" pairs, built in the constructor and applied by setMimeType,
	 * which adds them only below IIS 7.
	 */
	private Vector mimetypes = new Vector();
	
	/**
	 * Reads the IIS version from static IISWebSites accessors once, so isValidVersion and the IIS
	 * 7 branches depend on these values rather than on later queries.
	 */
	IISInstaller() throws ConnectorInstallerException, java.io.IOException {
		supportedVersionStr = VERSIONS_SUPPORTED;
		//get major and minor version
		wsMajorVer = IISWebSites.getIISMajorVer();
		wsMinorVer = IISWebSites.getIISMinorVer();
		wsVersionStr = IISWebSites.getIISVersionStr();
		// isIIS6 gates the web service extension registration and forces script map clearing on
		// removal.
		isIIS6 = IISWebSites.isIIS6();
		// One handler instance serves every native call made through this installer.
		handler = new Win32Handler();
		
		mimetypes.add(".air,application/vnd.adobe.air-application-installer-package+zip");
		mimetypes.add(".flv,video/x-flv");
	}
			
	//the only case we'll want to consume output or error streams from process is here
	private void consumeStreams(final Process process) {
		// Both pipes are drained on their own threads so the child cannot stall on a full output
		// buffer while executeCommand blocks in waitFor.
		consumeStream(process.getInputStream(), false);
		consumeStream(process.getErrorStream(), true);
	}
		
	/**
	 * Reads up to 512 bytes per call and prints each chunk to standard output, error output
	 * included, until end of stream; a read failure ends the loop silently and the stream is
	 * closed either way.
	 */
	private void consumeStream(final InputStream in, final boolean isError) {
		new Thread(new Runnable() {
			public void run() {
				final byte buf[] = new byte[512];
				try {
					for(int r; (r = in.read(buf)) != -1;) {
						String errstr = new String(buf, 0, r);
						System.out.println(errstr);	
					}
				} catch (java.io.IOException e) {
				} finally {
					try { in.close(); } catch (java.io.IOException ignored) { }
				}								
			}
		}).start();
	}	
	
	/**
	 * Restarts IIS afterwards only when W3SVC is currently started, so a stopped server stays
	 * stopped.
	 */
	public void installConnector() throws Exception {
		installConnector(getStateWS().isStarted());
	}
	
	/**
	 * Runs the tool without a shell and waits for it; returns 0 on exit code 0, and -1 on a
	 * nonzero exit, an IOException or an interruption. The IIS 7 paths ignore this result, so a
	 * failed step does not stop the steps after it.
	 */
	private int executeCommand( final String[] cmd )
	{
		int retval = -1;		
		Runtime rt = Runtime.getRuntime();
		Process process;
		try {
			// The array form hands each element to the process as a separate argument, so paths
			// with spaces need no quoting.
			process = rt.exec( cmd );
			consumeStreams(process);
			// Blocks until the tool exits; the reader threads started just above keep its output
			// moving meanwhile.
			process.waitFor();
			int exitValue = process.exitValue();
			if ( exitValue !=0 )
			{
				CIUtil.logDebug("Error while configuring connector for IIS. Make sure you have administrator privileges" );
				System.out.println("Error while configuring connector for IIS. Make sure you have administrator privileges");
				retval = -1;
			}
			else
			{
				// On this path the process has already exited, so destroy only releases it.
				process.destroy();
				retval = 0;		
			}
			
		}
		catch (IOException e) {							
			retval = -1;
		}
		catch (InterruptedException e2)	{						
			retval = -1;
		}	
		return retval;
	}

	/**
	 * Order matters: version and service checks, refresh shortcut, site classification, DLL
	 * extraction, IIS configuration, then property files and the entry, so a failure before the
	 * files leaves no new entry behind.
	 */
	public void installConnector(boolean reqrestart) throws Exception {
		 
		if (!isValidVersion())
			throw new WSVersionNotSupportedException( RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr) );
		
		// IIS 7 and later must pass the handler's Windows options check, otherwise the ISAPI error
		// message is raised before anything changes.
		if (wsMajorVer >= 7)
		{
				if ( !handler.checkWindowsOptions() )
					throw new WSVersionNotSupportedException( RB.getString( this, "ConnectorInstaller.IISISAPIErr" ) );
		}

		//confirm the service IISAdmin is installed and readable
		WebServerState serviceIISAdmin = getNTServiceState(IISADMIN_SERVICE_NAME);				
		// Both conditions are required, so a disabled service that is still running lets the
		// install go on.
		if ((serviceIISAdmin.isDisabled()) && (serviceIISAdmin.isStopped())){
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISAdminServiceDisabled"));					
		}
		
		// Bitness becomes bitness64 only for platform intel-win64 with a non-32-bit web server;
		// intel-win or a 32-bit web server gives bitness32. For example, intel-win64 with isWS32
		// true gives bitness32, and any other platform string leaves the value unchanged.
		if (wsInfo.getPlatform() != null && wsInfo.getPlatform().equals("intel-win64") && !wsInfo.isWS32()){
			wsInfo.setBitnessValue("bitness64");
		} else if("intel-win".equals(wsInfo.getPlatform()) || wsInfo.isWS32()){
			wsInfo.setBitnessValue("bitness32");
		}
		
		PropertyFileEditor propfile = new PropertyFileEditor();
		//check if we configured our connector to this WS instance, e.g., we might be coming here to just "refresh" the workers.properties
		//file. We need to check most up to date version of IIS info and sites before taking any future steps, e.g., such as adding the  
		//virtual directory info.
		WebServerInfo info = propfile.findEntry(wsInfo);
		// Refresh only applies to a site that already has an entry: it rebuilds workers.properties
		// and optionally restarts, without touching IIS, the redirector file or the property file.
		if (info != null && wsInfo.isRefresh())
		{
			//the caller is asking us to "refresh", e.g., regenerate the workers.properties file.
			String fpath = wsInfo.getAppServerWebServerDir() + File.separator + "workers.properties";
			File f = new File(fpath);
			if (f.exists()){
				f.delete();
			}
			// Passes an empty URI map path, unlike the full install below, which passes the
			// uriworkermap.properties path.
			writeConnectorPropertiesFile(fpath, "");
			if (reqrestart) restartWS();
			return;
		}
			
		//query IIS settings
		IISWebSites websites = new IISWebSites(propfile, true);	
				
		//for the webserver to configure, e.g., in the form of metabase entry key
		String webserverdir;
		boolean foundconfigurable = false;
	
		//check if the given site is in our configurable list
		ListIterator iter = websites.getConfigurable().listIterator();
		WebSite site;
		while(iter.hasNext()){		
			site = (WebSite)iter.next();
			if (wsInfo.getWebServerDir().equals(site.getMetabaseKey())){
				foundconfigurable = true;
				break;
			}					
		}
		
		// A key that is not configurable is rejected if it is configured or unconfigurable; a key
		// found in none of the three lists passes through and is installed.
		if (!foundconfigurable){
			//check if the given site is in the configured list
			iter = websites.getConfigured().listIterator();
			while(iter.hasNext()){		
				site = (WebSite)iter.next();
				if (wsInfo.getWebServerDir().equals(site.getMetabaseKey())){
					throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));					
				}
			}
			
			//check if the given site is in unconfigurable list
			iter = websites.getUnconfigurable().listIterator();
			while(iter.hasNext()){		
				site = (WebSite)iter.next();
				if (wsInfo.getWebServerDir().equals(site.getMetabaseKey())){
					throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerUnconfigurable"));					
				}
			}
		}
		
		// Created before any IIS change so the copied DLL path exists when filters and handlers
		// are pointed at it.
		File appServerWsDir = createAppServerWsDir();
		//now that we have the installer directory, let's copy over the appropriate connectors. We
		//do this before we start muting our property file so it's consistent with updates to it.		
		try {
			// A false result from copyFiles means the DLL was not extracted, and the error names
			// the target file path.
			if (!copyFiles(appServerWsDir, wsInfo.isForcedExtract()))
				throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.WriteFileErr",
						appServerWsDir + File.separator + getConnectorName()));
		} catch (Exception e){
			//re throw it
			throw e;
		}
		// Full DLL path, e.g. directory C:\w\1 gives C:\w\1\isapi_redirect.dll; every filter,
		// handler and script map below points at it.
		String connectorPath = appServerWsDir + File.separator + getConnectorName();
		// Stays true for IIS 5 and 6; installIIS7Connector decides it for IIS 7 and later.
		boolean addWSProps = true;
		//decide what to configure and where to put it		
		if (wsMajorVer >= 7) {
			addWSProps = installIIS7Connector(propfile, info, websites,connectorPath);	
		} else {
		
			// A non-refresh install for a key that already has an entry.
			if (info!=null){
				// Re-running a global install with the same filter setting re-applies virtual
				// directories, script maps and MIME types to unconfigured sites, then returns
				// without writing files or restarting; a changed filter setting is rejected.
				if (info.getWebServerDir().equals("0") ) {
					if(info.getUseIISFilter()==wsInfo.getUseIISFilter())
					{
						 setAllVirtualDirectoriesForJRun(websites, info.getAppServerWebServerDir(), info.getCfscriptsPath());
		    			 setAllScriptMaps(websites, info.getAllMappings(),connectorPath);
		    			 setAllMimeType(websites,mimetypes);			 			    
		    			 return;
					}
					else {
						throw new ConnectorInstallerException(RB.getString(this, "CI.IISGlobalAlreadyConfigured",RB.getString(this,"CI.IISAllSitesGuiTag")));	
					}
				}
				else {
					// An existing site-level entry cannot be installed again.
					throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
				}							
			} else{
				// A site so far served by the global configuration has its global virtual
				// directories and filter cleared first; failures there are swallowed so the site
				// install still proceeds.
				if (websites.isConfiguredUnderGlobal(wsInfo.getWebServerDir())) {
					try {
						removeSiteFromGlobal(propfile,wsInfo.getWebServerDir());
					} catch (ConnectorInstallerException cie) {}		
				}		     	 	    
			}
			 	webserverdir = wsInfo.getWebServerDir();
			 	
			 	// Global install: each unconfigured site gets the virtual directories, script maps
			 	// and MIME types.
			 	if (wsInfo.getWebServerDir().equals("0") ) {
	    			 setAllVirtualDirectoriesForJRun(websites, appServerWsDir, wsInfo.getCfscriptsPath());
	    			 setAllScriptMaps(websites, wsInfo.getAllMappings(),connectorPath);
	    			 setAllMimeType(websites,mimetypes);
	    			 // When some sites already have their own configuration, a filter is set per
	    			 // site, skipping sites that have entries and the global site; otherwise one
	    			 // filter at /0 covers everything.
	    			 if ( websites.getConfigured().size()  > 0)
	    			 {
	    				setAllFiltersAtSiteLevel(websites.getUnconfigured(), connectorPath, propfile);
	    			 }
	    			 else
	    			 {

						 int status = handler.setIISJrunFilter("/" + webserverdir, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorPath);
						 // A nonzero native status aborts before any property file is written.
						 if (status!=0){
								throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_DESC, getSiteDisplayStr(webserverdir)));
	
						 }
						 else
						 {
					        CIUtil.logDebug( "Created " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr(webserverdir));
						 }
	    		     } 
			 	}
			 	else{
					// Site install: both virtual directories plus the index.cfm default document,
					// then script maps and MIME types on this site alone.
					setVirtualDirectory(wsInfo.getWebServerDir(),APPSERVER_SCRIPTS_DIR, appServerWsDir.getPath(), CFSCRIPTS_DIR, wsInfo.getCfscriptsPath());
	             	
					setScriptMaps(wsInfo.getWebServerDir(), wsInfo.getAllMappings(),connectorPath);
					setMimeType(wsInfo.getWebServerDir(), mimetypes);
					// If a global entry exists and every other configured site shares the global
					// DLL, the /0 filter is replaced by per-site filters that use the global DLL
					// before this site gets its own.
					WebServerInfo parentInfo = propfile.findEntry("IIS","0");
					if ( parentInfo != null )
					{
						if (isOnlyGlobalSiteExist(parentInfo, websites,propfile,null))
						{	
								String parentConnectorPath = parentInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
					
								handler.clearIISJrunFilter("/0", APPSERVER_FILTER_NAME);
								setAllFiltersAtSiteLevel(websites.getConfigured(), parentConnectorPath, propfile);
				
						}
					}
	            
					// The site's own filter points at its own DLL, not the global one.
					int status = handler.setIISJrunFilter("/" + webserverdir, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorPath);
					if (status!=0){
						throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_DESC, getSiteDisplayStr(webserverdir)));
					}
					else
					{
				        CIUtil.logDebug("Created " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr(webserverdir));
					}
			 	}
			 	// Only on IIS 6 is the DLL registered as a web service extension, named from
			 	// APPSERVER_WEBSVCEXT_NAME plus "_" and the key.
			 	if (isIIS6){
			 		setWebServiceExtension(webserverdir,connectorPath);
			 	}			 
		}							
		// Skipped when installIIS7Connector returns false, in which case the new directory is
		// removed instead.
		if ( addWSProps ){			
		//create a new connector properties file. As in Apache, this is the next step after having
		//created the necessary virtual mapping in the web server.
				
			String propfileInstallerPath = appServerWsDir + File.separator + "workers.properties";
			// All three files sit beside the DLL in the new connector directory.
			String uriWorkerFileInstallerPath = appServerWsDir + File.separator + "uriworkermap.properties";
			String iprestrictionsFileInstallerPath = appServerWsDir + File.separator + "iprestriction.properties";
			writeConnectorPropertiesFile(propfileInstallerPath,uriWorkerFileInstallerPath); //for e.g. c:\ColdFusionMX\runtime\connectors\Jrun\IIS6\workers.properties
			// The allowed IPs from wsInfo go into their own file, which the redirector properties
			// then reference.
			writeIPRestrictionFile(iprestrictionsFileInstallerPath, wsInfo.getAllowedIPs());

		
			//create a new redirector file. As in Apache, this is the next step after having 
			//created the necessary virtual mapping in the web server. All info needs be updated before
			//coming here.
			com.adobe.coldfusion.connector.util.OrderedProperties redirect = getRedirectorProperties("/" + APPSERVER_SCRIPTS_DIR + "/" + getConnectorName(), appServerWsDir.getPath() + File.separator+ "isapi_redirect.log", propfileInstallerPath,uriWorkerFileInstallerPath,iprestrictionsFileInstallerPath);
			// The redirector properties name the extension URI built from APPSERVER_SCRIPTS_DIR
			// and the DLL name, a log file in the same directory, and the three files just
			// written, so those files must exist first.
			writeRedirectFile(appServerWsDir.getPath() + File.separator+ "isapi_redirect.properties", redirect); //for e.g. c:\Macromedia\ColdFusionMX\runtime\connectors\Jrun\IIS6\isapi_redirect.properties
			
			// Create the readme file for IIS
			createReadmeFile();
			//update and write the property file
			propfile.updateEntry(appServerWsDir.getName(), wsInfo, jrunInfo);
								
			//write property file
			propfile.writePropertyFile();
		            
	        new File( CIUtil.getJRunDir(), "wsconfig.properties");
			
			// Restart happens only after the property file is written, so IIS loads a connector
			// whose entry is already recorded.
			if (reqrestart)	{
				restartWS();
			}
		}
		else {
			//we're not going to use this directory so remove it, although it's
			//fine if it remains
			removeAppServerWsDir(false);
		} 
	}
	
	
	
	/**
	 * Configures IIS 7+ by running the app command tool once per step. Returns false when nothing
	 * new has to be recorded or when an exception other than ConnectorInstallerException occurs,
	 * and true when the caller should write properties. A ConnectorInstallerException, such as an
	 * already configured site or a failed move off the global connector, is thrown on. Nonzero
	 * exit codes from the tool are logged but never stop the sequence.
	 */
	private boolean installIIS7Connector(PropertyFileEditor propfile, WebServerInfo info,IISWebSites websites,String connectorPath)
			throws ConnectorInstallerException
	{
		try {
			 Runtime rt = Runtime.getRuntime();
			 
			 boolean globalsite = false;
			 String appCmdExePath = null;
			 String targetSite = null;
			 Vector vtConfiguredSites = new Vector();
			 String redirectLogPath = null;
			 String iisSiteName = null;
			 
			 // Key "0" selects the all-sites branches below.
			 if (wsInfo.getWebServerDir().equals("0")) {
				 // global case
				 globalsite = true; 
			 }
			 
			 targetSite = 	 IISWebSites.getSiteName(wsInfo.getWebServerDir(),globalsite);
			 
			 
			 if ( globalsite )
			 {
				 // For a global install, collects the names of unconfigured sites, using the
				 // localized all-sites tag for the global one; the names are joined with commas
				 // and passed to the tool.
				 ListIterator internaliter = websites.getUnconfigured().listIterator();
				 
				 while (internaliter.hasNext()) {
				     WebSite unconfSite = (WebSite) internaliter.next();
				     if ( unconfSite.isGlobalSite() )
				     {
				    	 
				    	 iisSiteName = RB.getString(CIUtil.class, "CI.IISAllSitesGuiTag");
				     } else
				     {
				    	iisSiteName = unconfSite.getSiteName(); 
				     }
				     
				     vtConfiguredSites.add(iisSiteName);
				 }	
			 }
			 
			 // Uses the tool path held by Win32Handler when it is set, otherwise a bare file name
			 // that the operating system must locate.
			 if ( Win32Handler.appCmdExePath != null ) appCmdExePath = Win32Handler.appCmdExePath;
			 else appCmdExePath = "ExecuteAppCmd.exe";
			 
			 // An existing entry mirrors the IIS 5 and 6 rules; a global re-run recreates the
			 // virtual directory for each collected site and returns false, so no files are
			 // written.
			 if ( info != null )
			 {
				 if (info.getWebServerDir().equals("0") ) {
					 if(info.getUseIISFilter()==wsInfo.getUseIISFilter())
					 {
						 ListIterator iter = vtConfiguredSites.listIterator();
							while (iter.hasNext()) {
								
								iisSiteName = (String) iter.next();
					       
								// Arguments are positional: switch, site, mappings, connector
								// directory, cfscripts path, site list, DLL path, bitness; some
								// calls add a tenth "false" and pass the string "null" for unused
								// slots.
								String cmd[] = {appCmdExePath,"-createVirtualDirectory",
				    		    		iisSiteName,
				    		    		info.getAllMappings(),
				    		    		info.getAppServerWebServerDir().toString(),
				    		    		info.getCfscriptsPath(),
				    		    		info.vectorToString(vtConfiguredSites, ","),
				    		    		connectorPath,
				    		    		info.getBitnessValue()
				    		    		};
								
						    	executeCommand(cmd);
							}
							return false;
					
					 }else {
							throw new ConnectorInstallerException(RB.getString(this, "CI.IISGlobalAlreadyConfigured",RB.getString(this,"CI.IISAllSitesGuiTag")));	
					}
				}
				else {
						throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
				}
			 }
            else 
            {
    			 // A site install while the global connector is configured first moves this site
    			 // off the global handlers, then configures it with its own DLL.
    			 if (websites.isGlobalSiteConfigured() )
                 {
    				 	     	 	    
    					 try {
    						 
    						 WebServerInfo savedwsinfo = wsInfo;    						
    						 
	    					 WebServerInfo globalSiteInfo = propfile.findEntry("IIS","0");
	    					 
	    					 // With no recorded global entry this block does nothing and the code
	    					 // falls through to the plain site configure at the end.
	    					 if ( globalSiteInfo != null )
	    					 {
	    						 try
	    						 {
			    					 // wsInfo is swapped to the global entry so the undo steps use
			    					 // global mappings, directory and bitness, while savedwsinfo
			    					 // keeps the new site's values; the finally block restores it.
			    					 wsInfo = globalSiteInfo;
			    					 
			    					 // An empty cfscripts path on the global entry is turned into
			    					 // null before the steps below.
			    					 if (wsInfo.getCfscriptsPath().equals(""))
			    					 {
			    						 wsInfo.setCfscriptsPath(null);
			    						 
			    					 }
			    					 
			    					 String redirectDLLPath = wsInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
			    					 
				    		    	
					    		    //Remove virtual directory and mappings from global level
				    		    	String cmd[] = {appCmdExePath,"-removeHandlers",
				    		    		"All",
				    		    		wsInfo.getAllMappings(),
				    		    		globalSiteInfo.getAppServerWebServerDir().toString(),
				    		    		"null",
				    		    		"null",
				    		    		redirectDLLPath,
				    		    		wsInfo.getBitnessValue()
				    		    		};
					    		    
					    			executeCommand(cmd);
					    			
				    				cmd = new String[]{appCmdExePath,"-removeVirtualDirectory",
				    			    		targetSite,
				    			    		wsInfo.getAppServerWebServerDir().toString(),
				    			    		"null",
				    			    		"null",
				    			    		redirectDLLPath,
				    			    		wsInfo.getBitnessValue()
				    			    		};
									executeCommand(cmd);
			                                                                        
			                        cmd = new String[]{ appCmdExePath,"-addHandlers","All",
					    		    		wsInfo.getAllMappings(),
					    		    		wsInfo.getAppServerWebServerDir().toString(),
					    		    		savedwsinfo.getCfscriptsPath(),
					    		    		"null",
					    		    		redirectDLLPath,
					    		    		wsInfo.getBitnessValue()
					    		    		};
					    		    
					    			executeCommand(cmd);
					    			
				    				cmd = new String[]{appCmdExePath,"-remove",
				    			    		targetSite,
				    			    		wsInfo.getAllMappings(),
				    			    		wsInfo.getAppServerWebServerDir().toString(),
				    			    		savedwsinfo.getCfscriptsPath(),
				    			    		"null",
				    			    		redirectDLLPath,
				    			    		wsInfo.getBitnessValue(),
				    			    		"false"
				    			    		};
				    			    
									executeCommand(cmd);
									
									//configure the given site with its own connector
									cmd = new String[]{appCmdExePath,"-configure",
				    			    		targetSite,
				    			    		wsInfo.getAllMappings(),
				    			    		savedwsinfo.getAppServerWebServerDir().toString(),
				    			    		savedwsinfo.getCfscriptsPath(),
				    			    		"null",
				    			    		connectorPath,
				    			    		savedwsinfo.getBitnessValue(),
				    			    		"false"
				    			    		};
									
									executeCommand(cmd);
					    			
					    			// True makes the caller write the property files and record
					    			// the new site.
					    			return true;
	    						}
	    						finally
	    						{
	    							wsInfo = savedwsinfo;
	    						}
	    					 }
    					 } catch (Exception e){
    						 System.out.println("Error encountered...");
    						 // Any failure in the sequence, including one from a helper, surfaces
    						 // as a ConnectorInstallerException, which the outer catch passes on.
    						 throw new ConnectorInstallerException(e.getLocalizedMessage());
    					 }
                 }
    			 else if (wsInfo.getWebServerDir().equals("0") )
    			 {
				    	ListIterator iter = websites.getConfigured().listIterator();
				    	while (iter.hasNext())
				    	{
				    		WebSite tmpsite = (WebSite)iter.next();
				    		if ( tmpsite.isGlobalSite() ) continue;
				    		
				    		WebServerInfo tmpinfo = propfile.findEntry("IIS",tmpsite.getMetabaseKey());
				    		if ( tmpinfo != null )
				    		{
				    			
				    			// redirectLogPath holds the site's own DLL path, its directory
				    			// plus IIS_CONNECTORS.
				    			redirectLogPath = tmpinfo.getAppServerWebServerDir().toString() + File.separator + IIS_CONNECTORS;
				    			
    				    		String cmd[]  ={ 
    					    			appCmdExePath,"-remove",
			    						tmpsite.getSiteName(),
			    						tmpinfo.getAllMappings(),
			    						tmpinfo.getAppServerWebServerDir().toString(),
			    						wsInfo.getCfscriptsPath(),
			    						wsInfo.vectorToString(vtConfiguredSites, ","),
			    						redirectLogPath,
			    						tmpinfo.getBitnessValue(),
			    						"false"
			    						};
    				    		
    						    executeCommand(cmd);
				    		}
				    	}	
    			 }
    				 
    			 if (wsInfo.getWebServerDir().equals("0") ) {
				    	// Configures all sites with the global connector, then for each configured
				    	// site with an entry removes it using global values and re-configures it
				    	// with its own DLL, so per-site connectors stay in place.
				    	String cmd[] = {appCmdExePath,"-configure",
				    		    		"All",
				    		    		wsInfo.getAllMappings(),
				    		    		wsInfo.getAppServerWebServerDir().toString(),
				    		    		wsInfo.getCfscriptsPath(),
				    		    		wsInfo.vectorToString(vtConfiguredSites, ","),
				    		    		connectorPath,
				    		    		wsInfo.getBitnessValue()
				    		    		};
				    	
				    	executeCommand(cmd);
				    		
			    		ListIterator iter = websites.getConfigured().listIterator();
				    	while (iter.hasNext())
				    	{
				    		WebSite tmpsite = (WebSite)iter.next();
				    		
				    		WebServerInfo tmpinfo = propfile.findEntry("IIS",tmpsite.getMetabaseKey());
				    		if ( tmpinfo != null )
				    		{
				    			
				    			String cmd2[]  ={ 
					    			appCmdExePath,"-remove",
				    				tmpsite.getSiteName(),
				    				tmpinfo.getAllMappings(),
				    				wsInfo.getAppServerWebServerDir().toString(), 
				    		    	wsInfo.getCfscriptsPath(),
				    		    	wsInfo.vectorToString(vtConfiguredSites, ","),
				    		    	connectorPath,
				    		    	wsInfo.getBitnessValue(),
				    		    	"false"}; 					    			
						    		    
						    	executeCommand(cmd2);
						    	  
						    	redirectLogPath = tmpinfo.getAppServerWebServerDir().toString() + File.separator + IIS_CONNECTORS;
			    				
				    			cmd  = new String[]{ 
						    			appCmdExePath,"-configure",
					    				tmpsite.getSiteName(),
					    				tmpinfo.getAllMappings(),
					    				tmpinfo.getAppServerWebServerDir().toString(),
					    				wsInfo.getCfscriptsPath(),
					    				wsInfo.vectorToString(vtConfiguredSites, ","),
					    				redirectLogPath,
					    				tmpinfo.getBitnessValue(),
					    				"false"
					    				};
					    		
							    executeCommand(cmd);
				    		}
				    	}	
			    		
    					// Property files are written for the global install even if some tool runs
    					// failed.
    					return true;	
    			 }
    			 
			    // Plain site install: one configure call with this site's mappings, directory and
			    // DLL.
			    String cmd[]  ={ appCmdExePath,
				    				"-configure",
				    				targetSite,
				    				wsInfo.getAllMappings(),
				    				wsInfo.getAppServerWebServerDir().toString(),
				    				wsInfo.getCfscriptsPath(),
				    				"null",
				    				connectorPath,
				    				wsInfo.getBitnessValue()
				    				};				    			
			    
	    		executeCommand(cmd);
	    		//add to workers.properties, return true even for any error
	    		return true;	
            }		     	
		} catch (ConnectorInstallerException cie){
			// Installer errors such as an already-configured site reach the caller unchanged.
			throw cie;
		} catch (Exception io){
			// Any other failure returns false, so the caller writes no files and removes the new
			// directory.
			return false;
		}
	}
	
	public void removeConnector() throws Exception {
		// Like install, W3SVC is stopped and restarted only when it is running now.
		removeConnector(getStateWS().isStarted());
	}
	
	//clear one and only configured context info recorded when this connector was configured.
	//If you want to remove the virtual directories, mappings, and filters previously installed,
	//then you <strong>should</strong> specify the context for the context you previously configured
	//at install time.
	public void removeConnector(boolean reqrestart) throws Exception {
		// Deletes the connector files by default.
		removeConnector(reqrestart,true);
	}
	
	/**
	 * IIS settings are undone first, then IIS is stopped, then the directory and the entry are
	 * removed, so files the server may hold open are deleted while it is down.
	 */
	public void removeConnector(boolean reqrestart, boolean removeConnectorFiles) throws Exception {
		
		//confirm the service IISAdmin is installed and readable
		WebServerState serviceIISAdmin = getNTServiceState(IISADMIN_SERVICE_NAME);				
		if ((serviceIISAdmin.isDisabled()) && (serviceIISAdmin.isStopped())){
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISAdminServiceDisabled"));					
		}
		
		
		//ignore our "flag", e.g. the semantics here are we want to clear the setting
		//no matter what. In other words, remove all traces of the connector from web server
		//and property file as part of uninstalling the connector
		
		PropertyFileEditor propfile = new PropertyFileEditor();  //for e.g. c:\ColdFusionMX\wsconfig\n\wsconfig.properties
		String webserverdir = wsInfo.getWebServerDir();	//identifier, for e.g., site in IIS
		//be nice and add the app server web server dir if not set, e.g. set to
		//what we know to be correct.
		
		if (wsInfo.getAppServerWebServerDir() == null) {
			WebServerInfo info = propfile.findEntry(wsInfo);
			if (info == null)
				throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerNotConfigured"));
			wsInfo.setAppServerWebServerDir(info.getAppServerWebServerDir());
		}
		//similarly, if cfscripts path is not set, default it to the cf_scripts folder
		//under the instance's wwwroot
		if (wsInfo.getCfscriptsPath().length() == 0) {
			wsInfo.setCfscriptsPath((new File(CIUtil.getJarDir())).getParentFile().getParentFile().getParent() + File.separator + wsInfo.getInstancename() + File.separator + "wwwroot" + File.separator + CFSCRIPTS_DIR);
		}
		IISWebSites websites = new IISWebSites(propfile, false);	
		
		// This DLL path identifies which script maps, filters and extensions belong to this
		// connector.
		String webServerFilterPath = wsInfo.getAppServerWebServerDir() + File.separator + getConnectorName(); //dll path 
			
		if (wsMajorVer >= 7)
		{
			removeIIS7Connector(propfile, webserverdir, websites, webServerFilterPath);			
		}
		else
		{
		
			// Global removal clears both virtual directories and the default document on each site
			// configured at global level, and script maps at /0 and on those sites.
			if (webserverdir.equals("0") ) { 		
				clearAllVirtualDirectoriesForJRun(websites);
				clearAllScriptMaps(websites, webServerFilterPath);
			} else {
				// Site removal clears both aliases, the index.cfm default document and this DLL's
				// script maps.
				clearVirtualDirectory(webserverdir, APPSERVER_SCRIPTS_DIR);
				clearVirtualDirectory(webserverdir, CFSCRIPTS_DIR); 
				clearDefaultDocument(webserverdir,"index.cfm");
				clearScriptMaps(webserverdir, webServerFilterPath);
			}
	
			// The filter is cleared only when the entry used one; a native failure aborts before
			// any files or entries are removed.
			if ( wsInfo.getUseIISFilter() ) {
				
				int status = handler.clearIISJrunFilter("/" + webserverdir, APPSERVER_FILTER_NAME);
				if (status!=0){
					throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteFilterErr", APPSERVER_FILTER_DESC, getSiteDisplayStr()));
				}
				else 
					CIUtil.logDebug( "Removed " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr());
			}
			
			if (isIIS6) clearWebServiceExtension(webServerFilterPath);
					
			
			WebServerInfo globalinfo =  propfile.findEntry("IIS","0");
	
			
			//checking globalinfo != null will tie global filters to the connector config
			if ((!webserverdir.equals("0")) && (globalinfo != null) ) {
					
						String connectorDllPath = globalinfo.getAppServerWebServerDir().toString() + File.separator + IIS_CONNECTORS;
						
				    	setVirtualDirectory(wsInfo.getWebServerDir(), APPSERVER_SCRIPTS_DIR, globalinfo.getAppServerWebServerDir().getAbsolutePath(), CFSCRIPTS_DIR, wsInfo.getCfscriptsPath());
				
						setScriptMaps(webserverdir, globalinfo.getAllMappings(), connectorDllPath);
					
						setWebServiceExtension(webserverdir, connectorDllPath);
				        // When every other configured site shares the global DLL, the per-site
				        // filters are cleared and one filter is set at the key recorded in the
				        // global entry.
				        if ( isOnlyGlobalSiteExist(globalinfo, websites,propfile,webserverdir))
				        {
				        	String siteNameToBeRemoved = globalinfo.getWebServerDir();
					        	 
				        	clearAllFiltersAtSiteLevel(websites.getConfigured());
			    	    	
							int status = handler.setIISJrunFilter("/" + siteNameToBeRemoved, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorDllPath);
							if (status!=0){
								throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_DESC, getSiteDisplayStr(webserverdir)));
							}
							else {
								CIUtil.logDebug( "Created " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr(webserverdir));
							}
				        }
				        else
				        {
				        	
				        	int status = handler.setIISJrunFilter("/" + webserverdir, APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorDllPath);
							if (status!=0){
								throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_DESC, getSiteDisplayStr(webserverdir)));
							}
							else {
								CIUtil.logDebug( "Created " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr(webserverdir));
							}
				        }
				        
				        setWebServiceExtension(webserverdir, connectorDllPath);
			}
			else
			{
				// Removing the global connector while some sites keep their own DLLs clears the
				// filters of configured sites that have no entry of their own.
				if ( (webserverdir.equals("0")) && !isOnlyGlobalSiteExist(globalinfo, websites,propfile,webserverdir) )
				{
					ArrayList unconfigured = new ArrayList();
					int i=0;
					ArrayList tmpunconf = websites.getConfigured();
					while (i< tmpunconf.size()){
						WebSite wsiterator = (WebSite)tmpunconf.get(i);
						WebServerInfo info = propfile.findEntry("IIS",wsiterator.getMetabaseKey());
					
						if ( info  == null ){
							unconfigured.add(wsiterator);
						}
						i++;
					}
					
					if (unconfigured.size()  > 0)
			 		{
						clearAllFiltersAtSiteLevel(unconfigured);
			 		}
				}
			}	
		}		
							
		// A stop failure is held so the directory and the entry are still removed, and is thrown
		// after the property file is written, which also skips the restart.
		WebServerException stopError = null;			
		if (reqrestart) {
			try { stopWS(); } catch (WebServerException wse) { stopError = wse; }			
		}				
		//Now that we have (tried to) clear out the IIS configurations, we clear out the local
		//state stored specific to this site. Note we do this after stopping web server since we
		//can remove directories in issue.
		String instancename = wsInfo.getAppServerWebServerDir().getName();
		removeAppServerWsDir(removeConnectorFiles);
		//remove these entries at last 
		propfile.removeEntry(instancename);
						
		propfile.writePropertyFile();					
			
		if (stopError != null) throw stopError;	

		// Restart follows only a successful stop.
		if (reqrestart)	startWS(); //start the web server if it previously was running at beginning of this routine						
	}
		
	/**
	 * Returns true when every configured site that has an entry, other than the excluded key
	 * (case-insensitive), uses the same DLL path as the global entry; sites without entries are
	 * ignored, and an empty list gives true. For example, sites whose directories are C:\w\g and
	 * C:\w\g pass, while one site in C:\w\s gives false.
	 */
	private boolean isOnlyGlobalSiteExist(WebServerInfo info, IISWebSites websites,PropertyFileEditor propfile,String globalSiteNamToBeRemoved)
	{
		String globalinfoConnectorDllPath = info.getAppServerWebServerDir().toString() + File.separator + IIS_CONNECTORS;
		
		ListIterator iter = websites.getConfigured().listIterator();
	    
    	while (iter.hasNext()) {
    		
    	    WebSite wsiterator = (WebSite) iter.next();
    	    
    	    if ((globalSiteNamToBeRemoved != null) && globalSiteNamToBeRemoved.equalsIgnoreCase(wsiterator.getMetabaseKey()))
    	    	continue;
    	    
    	    WebServerInfo temp = propfile.findEntry("IIS",wsiterator.getMetabaseKey());
    	    			    	    
    	    if ( temp != null ) {
    	    	  	    	    	
    	    	String connectorDllPath = temp.getAppServerWebServerDir().toString() + File.separator + IIS_CONNECTORS;
    	    	
    	    	// Paths are compared ignoring case, as Windows paths are.
    	    	if (connectorDllPath.equalsIgnoreCase(globalinfoConnectorDllPath) ){
    	    	}
    	    	else{
    	    		return false;
    	    	}
    	    }    	    
    	} 	    
    	
    	return true;
	}
	
	/**
	 * Mirrors installIIS7Connector for removal through the app command tool. An exception is
	 * printed and thrown on as a ConnectorInstallerException, so the caller keeps the files and
	 * property entries that IIS may still use.
	 */
	private void removeIIS7Connector(PropertyFileEditor propfile, String webserverdir, IISWebSites websites,String connectorPath)
			throws ConnectorInstallerException
	{
		try {
			 Runtime rt = Runtime.getRuntime();
			 
			 boolean globalsite = false;
			 String appCmdExePath = null;
			 String targetSite = null; 
			 Vector vtConfiguredSites = new Vector();
			 
			 if (wsInfo.getWebServerDir().equals("0")) {
				 // global case
				 globalsite = true; 
			 }
			 
			 // Site name used by the site-level commands; the global branch passes "All" instead.
			 targetSite = 	 IISWebSites.getSiteName(wsInfo.getWebServerDir(),globalsite);
			 
			 if ( webserverdir.equals("0") )
			 {
				 // Global removal gathers the names of sites configured at global level for the
				 // tool's site list.
				 ListIterator internaliter = websites.getGlobalLevelConfigured().listIterator();
				 
				 while (internaliter.hasNext()) {
				     WebSite unconfSite = (WebSite) internaliter.next();
				     vtConfiguredSites.add(unconfSite.getSiteName());
				 }	
			 }
			 
			 String bininstancedir = null;
			 if ( Win32Handler.appCmdExePath != null ) appCmdExePath = Win32Handler.appCmdExePath;
			 else appCmdExePath = "ExecuteAppCmd.exe";
   		 
			 // bininstancedir stays null when the connector directory is not set or no longer
			 // exists.
			 if ( wsInfo.getAppServerWebServerDir() != null )
			 {
				 if (wsInfo.getAppServerWebServerDir().exists())
					{
						bininstancedir = wsInfo.getAppServerWebServerDir().toString();
					}
			 }
		
	    	 // Bitness comes from the recorded entry for this key; with no entry the call fails
	    	 // and the catch below reports it.
	    	 WebServerInfo globalsiteinfo = propfile.findEntry("IIS",webserverdir);
	    	 wsInfo.setBitnessValue(globalsiteinfo.getBitnessValue());
	    	 
			 if (webserverdir.equals("0")) {
				 
				 // The literal string "null" is sent when there are no global-level sites.
				 String executeCmd = "null";
					if ( vtConfiguredSites.size()  > 0)
					{
						executeCmd = wsInfo.vectorToString(vtConfiguredSites, ",");
					}
					
	 				String cmd[] = {appCmdExePath,"-remove","All",wsInfo.getAllMappings(),bininstancedir,
							wsInfo.getCfscriptsPath(),
							executeCmd,
							connectorPath,
							wsInfo.getBitnessValue()};
					
					executeCommand(cmd);
	  		
					// After removing the global connector, each non-global configured site with an
					// entry is configured again with its own DLL.
					ListIterator iter = websites.getConfigured().listIterator();
					while (iter.hasNext()) 
					{
						WebSite stw = (WebSite)iter.next();
						WebServerInfo tmpinfo = propfile.findEntry("IIS",stw.getMetabaseKey());
						if (tmpinfo != null)
						{
							if ( !stw.isGlobalSite() )
							{
								String redirectLogPath = tmpinfo.getAppServerWebServerDir().toString() + File.separator + "isapi_redirect.dll";
								String cmd2[]  ={ appCmdExePath,"-configure",
												stw.getSiteName(),
												tmpinfo.getAllMappings(),
												tmpinfo.getAppServerWebServerDir().toString(),
												wsInfo.getCfscriptsPath(),
												"null",
												redirectLogPath,
												tmpinfo.getBitnessValue()};
								  
								executeCommand(cmd2);						
							}				
						}					
					}					
				}
			  else {
				  // Site removal: removes this site's connector and, when a global entry exists,
				  // clears the site's remove element and recreates its virtual directory with the
				  // global connector.
				  String cmd[] = {appCmdExePath,"-remove",
	    		    		targetSite,
	    		    		wsInfo.getAllMappings(),
	    		    		bininstancedir,//IIS instance, in this instance it's site level, so it's the specific site
	    		    		wsInfo.getCfscriptsPath(),
	    		    		"null",
	    		    		connectorPath,
	    		    		wsInfo.getBitnessValue()
	    		    		};
		    
		    		executeCommand(cmd);
		    		
		    		WebServerInfo globalinfo = propfile.findEntry("IIS","0");
		    		
		    		 if (globalinfo != null)
		    		 {
						   cmd = new String[]{ appCmdExePath,"-clearRemoveElement",
						    			targetSite,
						    		    wsInfo.getAllMappings(),
						      		    bininstancedir,
						          		wsInfo.getCfscriptsPath(),
						          		"null",
						    		    connectorPath,
						    		    wsInfo.getBitnessValue()
						    		    };
									    
					    		 executeCommand(cmd);

				    		 String globalSiteConnectorPath = globalinfo.getAppServerWebServerDir().toString() + File.separator + "isapi_redirect.dll";
				    		 
				    		 cmd = new String[]{appCmdExePath,"-createVirtualDirectory",
			    		    		targetSite,
			    		    		globalinfo.getAllMappings(),
			    		    		globalinfo.getAppServerWebServerDir().toString(),
			    		    		globalinfo.getCfscriptsPath(),
			    		    		"null",
			    		    		globalSiteConnectorPath,
			    		    		globalinfo.getBitnessValue()
			    		    		};				
				    		executeCommand(cmd);
		    		 }
			  }		
		} catch (Exception e){
			 // Every failure, including the bitness lookup, becomes a ConnectorInstallerException,
			 // so removeConnector stops before deleting files or entries.
			 System.out.println("Error encountered...");
			 throw new ConnectorInstallerException(e.getLocalizedMessage());
		}
	}	
	
	public void modifyConnector() throws Exception {		
		modifyConnector(getStateWS().isStarted());		
	}
	
	public void modifyConnector(boolean reqrestart) throws Exception {
		throw new ConnectorInstallerException("modifyConnector TBD");
	}

	//TBD
	public void getConnectorConfig() throws Exception {
		throw new ConnectorInstallerException("getConnectorConfig TBD");
	}
		
	//write a text file from Vector of String
	private void writeFile(File f, Vector contents) throws Exception {
		PrintWriter out = null;
		try {
			//create and write contents		
			out = new PrintWriter(new BufferedWriter(new FileWriter(f)));
			for (int i = 0; i < contents.size(); i++) out.println((String)contents.elementAt(i));
			out.flush();
		} catch (IOException io) {
			throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", f));	
		} finally {
			try { out.close(); } catch (Exception e) {};
		}		
	}
	
	/**
	 * Returns after logging only when the handler reports success; a false result or any native
	 * exception ends in a WebServerException.
	 */
	public void startWS() throws WebServerException {
		try {
			//if IIS
			 if ( handler.startNTService(W3SVC_SERVICE_NAME) ){
			     CIUtil.logInfo( RB.getString(this, "ConnectorInstaller.StartNTService", SERVICE_DISPLAY_NAME));	
			 	return;
			 }
		} catch (Exception nativewe) {}
			throw new WebServerException(wsInfo.getWebServer(), RB.getString(this, "ConnectorInstaller.StartNTServiceErr", SERVICE_DISPLAY_NAME));
	}

	public void stopWS() throws WebServerException {
		try {
			//if IIS
			 if ( handler.stopNTService(W3SVC_SERVICE_NAME) ) {
			   	CIUtil.logInfo( RB.getString(this, "ConnectorInstaller.StopNTService", SERVICE_DISPLAY_NAME));	
			 	return;
			 }
		} catch (Exception nativewe) {}
			throw new WebServerException(wsInfo.getWebServer(), RB.getString(this, "ConnectorInstaller.StopNTServiceErr", SERVICE_DISPLAY_NAME));
	}	
	
	/**
	 * A stop failure throws, so the start is never attempted.
	 */
	public void restartWS() throws WebServerException {
		stopWS();
		startWS();
	}
		
	//get state of web service
	public WebServerState getStateWS() {
		// Queries W3SVC; the install and remove entry points read its started flag to decide on a
		// restart.
		return getNTServiceState(W3SVC_SERVICE_NAME);
	}
		
	//is this version supported by this installer?
	public boolean isValidVersion(){
		// Logs the unsupported message and returns false outside the inclusive 5 to 10 range; a
		// supported version is traced only when tracing is on.
		if ((wsMajorVer < IIS_VERSION_MAJOR_MIN) || (wsMajorVer > IIS_VERSION_MAJOR_MAX)){
			CIUtil.logInfo( RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr));	
			return false;
		} else {
			if (Trace.ci) Trace.trace( RB.getString(this, "CI.VersionIsSupported", wsInfo.getWebServerDisplay(), wsVersionStr));	
			return true;
		}
	}
	
	
	String getSiteDisplayStr() throws ConnectorInstallerException  {
		// Uses the key of the site this installer was asked to configure.
		return getSiteDisplayStr(wsInfo.getWebServerDir());
	}	
	
	String getSiteDisplayStr(String metabaseKey) throws ConnectorInstallerException  {
		// Builds the quoted site name followed by the key in parentheses, e.g. key 3 ends with "
		// (3)"; the global flag comes from wsInfo's key, not from the argument.
		return (CIUtil.quotePath(IISWebSites.getSiteName(metabaseKey,wsInfo.getWebServerDir().equals("0")))) + " (" + metabaseKey + ")";
	}	
		
	private boolean cfWebRootMatch(String webroot1, String webroot2) {
		if ((webroot1 == null) && (webroot2 == null)) return true;
		if ((webroot1 == null) || (webroot2 == null)) return false;
		if ((new File(webroot1).getPath()).equals(new File(webroot2).getPath())) return true;
		return false;
	}
	
	/**
	 * Returns true only when a global entry exists and both clears complete; the filter status is
	 * not checked. While wsInfo is swapped, getSiteDisplayStr() inside clearVirtualDirectory reads
	 * the global entry, and finally restores it even when a clear throws.
	 */
	private boolean removeSiteFromGlobal(PropertyFileEditor propfile, String metabasekey) throws ConnectorInstallerException {

		WebServerInfo globalinfo;				
		boolean mappingRemoved = false; 						
		WebServerInfo saveinfo = wsInfo;
		globalinfo = propfile.findEntry("IIS","0");
		if (globalinfo!=null){
			try {
				wsInfo = globalinfo;
				clearVirtualDirectory(metabasekey, APPSERVER_SCRIPTS_DIR);
				clearVirtualDirectory(metabasekey, CFSCRIPTS_DIR);
				handler.clearIISJrunFilter("/" + metabasekey, APPSERVER_FILTER_NAME);
				mappingRemoved = true;
			} finally { 
				wsInfo = saveinfo;
			}
		}			
		return mappingRemoved;
	}	
	
	private void setVirtualDirectory(String metabasekey, String alias1, String folderpath1, String alias2, String folderpath2) throws ConnectorInstallerException {
		// Both aliases are created with create set to true, followed by the index.cfm default
		// document.
		setVirtualDirectory(metabasekey, alias1, folderpath1,true);
		setVirtualDirectory(metabasekey, alias2, folderpath2,true);
		setDefaultDocument(metabasekey,"index.cfm");
	}
	
	/**
	 * Status 0 logs and then checks the directory; a directory still missing only logs a warning.
	 * Any nonzero status throws.
	 */
	private void setVirtualDirectory(String metabasekey, String alias, String folderpath,boolean create) throws ConnectorInstallerException {
		//the key for creating virtual directories in IIS starts with /
		String key = "/" + metabasekey;
		int status = handler.setIISJrunVirtualDir(key, alias, folderpath, create);
		if (status==0){
			CIUtil.logDebug( "Created/modified virtual directory " + alias + " for site " + getSiteDisplayStr(metabasekey) + " with path " + folderpath);
			if (!handler.isIISJrunVirtualDir(key,alias)) CIUtil.logWarning( "Warning: " + alias + " for " + key + " was not created");	
		} else {
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateVirtualDirErr", alias, getSiteDisplayStr(metabasekey)));	
		}	
	}
			
	/**
	 * Skips the global site, whose directories the global install sets separately.
	 */
	private void setAllVirtualDirectoriesForJRun(IISWebSites websites, File installerdir, String cfscriptsdir) throws ConnectorInstallerException {
	   	 ListIterator iter2 = websites.getUnconfigured().listIterator();
	   	 while (iter2.hasNext()) {
	   	    	 WebSite wsiterator2 = (WebSite) iter2.next();
	   	 		//skip since we set global in a special way
	   	 		if (wsiterator2.isGlobalSite()) continue;
	   	 		setVirtualDirectory(wsiterator2.getMetabaseKey(), APPSERVER_SCRIPTS_DIR, installerdir.getPath(), CFSCRIPTS_DIR, cfscriptsdir);
			}
	}
	
	/**
	 * Skips sites that have an entry and the global site; a nonzero status for one site is not
	 * logged and the loop continues.
	 */
	private void setAllFiltersAtSiteLevel(ArrayList sites, String connectorDllPath, PropertyFileEditor propfile) throws ConnectorInstallerException {
		ListIterator iter = sites.listIterator();
   	 	while (iter.hasNext()) {
   	 		WebSite site = (WebSite) iter.next();
   	 		
   	 		WebServerInfo temp = propfile.findEntry(site.getMetabaseKey());
   	 		if (temp != null){
   	 			continue;
   	 		} else {
   	 			if ((site.isGlobalSite()) ) {
   	 				continue;
   	 			}else {
   	 				//sites whose filter could not be set are skipped
   	 				int status = handler.setIISJrunFilter("/" + site.getMetabaseKey(), APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorDllPath);	
   	 				if (status==0){
   	 					CIUtil.logDebug( "Created " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr(site.getMetabaseKey()));
   	 				}	
   	 			}
			}
   	 	}	
	}
	
	/**
	 * Skips the global site; a nonzero status leaves that site as it is and nothing is thrown.
	 */
	private void clearAllFiltersAtSiteLevel(ArrayList sites) throws ConnectorInstallerException {
		ListIterator iter = sites.listIterator();
   	 	while (iter.hasNext()) {
   	 		WebSite site = (WebSite) iter.next();
   	 		if (site.isGlobalSite()) continue;
   	 		int status = handler.clearIISJrunFilter("/" + site.getMetabaseKey(), APPSERVER_FILTER_NAME);
   	 		if (status==0){
   	 			CIUtil.logDebug( "Removed " + APPSERVER_FILTER_DESC + " for site " + getSiteDisplayStr(site.getMetabaseKey()));
			}
   	 	}
   	 	
	}
	
	
	
	/**
	 * Only a negative status throws; a positive status passes silently.
	 */
	private void clearVirtualDirectory(String metabasekey, String alias) throws ConnectorInstallerException {
		//the key for creating virtual directories in IIS starts with /
		String key = "/" + metabasekey;
		int status = handler.clearIISJrunVirtualDir(key, alias);
		if (status==0){
			CIUtil.logDebug( "Removed virtual directory " + alias + " for site " + getSiteDisplayStr(metabasekey));
		} else if (status < 0) {
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteVirtualDirErr", alias, getSiteDisplayStr()));	
		}	
	}
	
	/**
	 * Walks the sites configured at global level, removing both aliases and the index.cfm default
	 * document from each.
	 */
	private void clearAllVirtualDirectoriesForJRun(IISWebSites websites) throws ConnectorInstallerException {
	   	 ListIterator iter = websites.getGlobalLevelConfigured().listIterator();
	   	 while (iter.hasNext()) {
	   		WebSite wsiterator = (WebSite) iter.next();
	   		clearVirtualDirectory(wsiterator.getMetabaseKey(), APPSERVER_SCRIPTS_DIR);
	   		clearVirtualDirectory(wsiterator.getMetabaseKey(), CFSCRIPTS_DIR);
	   		clearDefaultDocument(wsiterator.getMetabaseKey(),"index.cfm");
		 } 	 	
	}
	
	private void setDefaultDocument(String metabasekey, String defaultdoc) throws ConnectorInstallerException {		
	    // An empty document name does nothing; a negative status throws, a positive one passes
	    // silently.
	    if ( defaultdoc.length() > 0) {
	    	int status = handler.addDefaultDocument("/" + metabasekey, defaultdoc);
	    	if (status < 0) {
	    		throw new ConnectorInstallerException(RB.getString(this, "CI.IISAddDefaultDocErr", defaultdoc, getSiteDisplayStr(metabasekey)));	
	    	} else {
	    		if (status == 0) {
	    			CIUtil.logDebug( "Added default document " + defaultdoc + " for site " + getSiteDisplayStr(metabasekey));	
	    		} 
	    	} 
	    }
	}
	
	private void clearDefaultDocument(String metabasekey, String defaultdoc) throws ConnectorInstallerException {		
	    // Same status rules as setDefaultDocument.
	    if ( defaultdoc.length() > 0) {
	    	int status = handler.removeDefaultDocument("/" + metabasekey, defaultdoc);
	    	if (status < 0) {
	    		throw new ConnectorInstallerException(RB.getString(this, "CI.IISRemoveDefaultDocErr", defaultdoc, getSiteDisplayStr(metabasekey)));	
	    	} else {
	    		if (status == 0) {
	    			CIUtil.logDebug( "Removed default document " + defaultdoc + " from site " + getSiteDisplayStr(metabasekey));	
	    		} 
	    	}
	    }
	}
	
		
	private void setWebServiceExtension(String metabasekey, String connectorPath) throws ConnectorInstallerException {
		// One extension per site, e.g. key 3 gives APPSERVER_WEBSVCEXT_NAME followed by "_3".
		String extName = APPSERVER_WEBSVCEXT_NAME + "_" + metabasekey;
		int status = handler.setWebServiceExtension(extName, connectorPath, APPSERVER_APP_TAG, APPSERVER_GROUP_ID);
		if (status < 0) {
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateWebSvcExtErr", APPSERVER_WEBSVCEXT_NAME, connectorPath));	
		} else {
			if (status == 0) {
				CIUtil.logDebug("Added " + connectorPath + " to web service extension \"" + APPSERVER_WEBSVCEXT_NAME + "\"");	
			} 
		} 
	}
	
	private void clearWebServiceExtension(String connectorPath) throws ConnectorInstallerException {
		// Identified by DLL path alone; a negative status throws and a positive one passes
		// silently.
		int status = handler.clearWebServiceExtension(connectorPath);
		if (status < 0) {
			throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteWebSvcExtErr", APPSERVER_WEBSVCEXT_NAME, connectorPath));	
		} else {
			if (status == 0) {
				CIUtil.logDebug("Removed " + connectorPath + " from web service extension \"" + APPSERVER_WEBSVCEXT_NAME + "\"");	
			} 	
		} 
	}
	
	private void clearScriptMaps(String metabasekey, String connectorPath) throws ConnectorInstallerException {
		//the key for creating virtual directories in IIS starts with /
		String key = "/" + metabasekey;
		//clear mappings only if IIS 6 since we have to remove unextended mappings which we can do only
		//by deleting the entire list, or if supplied with mappings.
		if ((isIIS6) || (wsInfo.getAllMappings().length() > 0)) {
			int status = handler.clearIISScriptMap(key, connectorPath);
			if (status != 0) {
				throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteMappingsErr", wsInfo.getAllMappings(), getSiteDisplayStr(metabasekey)));	
				} else {
					CIUtil.logDebug( "Removed application extensions for site " + getSiteDisplayStr(metabasekey) + " for " + connectorPath);
			}
		}			
	}
	
	private void clearAllScriptMaps(IISWebSites websites, String connectorPath) throws ConnectorInstallerException {
		//first remove for parent key
		clearScriptMaps("0", connectorPath);
		//and then remove for each site configured at the global level
		ListIterator iter2 = websites.getGlobalLevelConfigured().listIterator();
		while (iter2.hasNext()) {
  	 		WebSite wsiterator2 = (WebSite) iter2.next();
   	 		clearScriptMaps(wsiterator2.getMetabaseKey(), connectorPath);
		}
	}
		
	private void setAllScriptMaps(IISWebSites websites, String mappings, String connectorPath) throws ConnectorInstallerException {
		// Applies to every unconfigured site, including the global one, unlike the virtual
		// directory loop.
		ListIterator iter = websites.getUnconfigured().listIterator();
   	 	while (iter.hasNext()) {
   	 		WebSite site = (WebSite) iter.next();
   	 		setScriptMaps(site.getMetabaseKey(), mappings,connectorPath);
		}
	}
	
	private void setScriptMaps(String metabasekey, String mappings, String connectorPath) throws ConnectorInstallerException {
		// Empty mappings make this a no-op; any nonzero status throws.
		if (mappings.length() > 0) {
			int status = handler.setIISScriptMap("/" + metabasekey, mappings, connectorPath);
			if (status != 0) {
				throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateMappingsErr", mappings, getSiteDisplayStr(metabasekey)));	
				} else {
					CIUtil.logDebug( "Created application extensions for site " + getSiteDisplayStr(metabasekey) + " for " + connectorPath);	
			}
		}

	}		
	
	
	private void setAllMimeType(IISWebSites websites, Vector mimetypes) throws ConnectorInstallerException {
		// Covers every unconfigured site; on IIS 7 and later each call does nothing.
		ListIterator iter = websites.getUnconfigured().listIterator();
   	 	while (iter.hasNext()) {
   	 		WebSite site = (WebSite) iter.next();
   	 		setMimeType(site.getMetabaseKey(), mimetypes);
		}
	}
	
	
	private void setMimeType(String metabasekey, Vector vmimetypes) throws ConnectorInstallerException {
		
		// Failed MIME types are logged and printed, then the loop goes on to the next; nothing is
		// thrown.
		if( wsMajorVer <7 ) 
		{
			ListIterator viter = vmimetypes.listIterator();
			while(viter.hasNext())
			{
				String mimetype = (String)viter.next();
				int status = handler.addMimeType("/" + metabasekey, mimetype);
				if (status==0)
				{
					CIUtil.logDebug("Created application mime type extensions for site " );
				}
		    	else
		    	{
		    		CIUtil.logError("couldnt add mime type " + mimetype);
					System.out.println( RB.getString(this, "ConnectorInstaller.AddMimeTypeErr",  mimetype));
		    	}	
			}
		}
	}
	//the details of which is the connector to use
	String getConnectorName() {
		// Both the extraction target and every DLL path built in this class use this name.
		return IIS_CONNECTORS;
	}

	//we override the default to add specific files needed for IIS
	boolean copyFiles(File installerdir, boolean forcedextract) throws Exception {
		
		//install isapi_redirect 
		String connectorPath = installerdir + File.separator + getConnectorName();
		// Returns false when the DLL was not extracted.
		boolean status = CIUtil.extractConnector(wsInfo.getResourcePath() + getConnectorName(), connectorPath, forcedextract);
		if (!status) return status;
	
		return status;	 	
	}
	
	//this is the directory in which you place all connectors for JRun install, e.g. the connectors
	//are using the Tomcat redirection model.
	static String getJRunScriptsDir() {
		// Alias of the connector virtual directory, also used in the redirector extension URI.
		return APPSERVER_SCRIPTS_DIR;		
	}
	
	//filename filter accepting jrun*.log files
	class JRunLogFileFilter implements FilenameFilter {
			
		public boolean accept(File dir, String f) {
			// Case-sensitive: jrun1.log matches, JRun1.log and jrun1.txt do not.
			return (f.startsWith("jrun") && f.endsWith(".log")); 	
		}
		
	}	
	
}
