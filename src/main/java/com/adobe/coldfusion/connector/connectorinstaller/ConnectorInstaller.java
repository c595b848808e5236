/*
 * Turns command-line flags, or a property file plus flags, into a WebServerInfo description of one
 * web server connector configuration and then installs, removes, upgrades, lists or refreshes that
 * connector. main collects the flags into a Properties object seeded by getDefaults, picks the GUI
 * or the command-line path, builds the installer (whose constructor runs parseArgs) and calls
 * doIt, turning any exception into an exit code. parseArgs sets the mode flags and the shared
 * wsInfo and jrunInfo fields, and doIt reads those flags to pick one action. The bulk actions
 * (remove all, upgrade all, refresh, per-site installs) point wsInfo at each stored or discovered
 * configuration in turn and reuse the single-configuration methods.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.connectorinstaller.gui.ConfigFrame;
import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.naming.AuthenticationException;

public class ConnectorInstaller {
   // interfaces
   private static final String INTERFACE_GUI = "gui";

   private static final String INTERFACE_CMDLINE = "cmdline";

   // exit codes
   public static final int NORMAL_EXIT = 0;

   public static final int FATAL_ERROR_EXIT = 1;

   public static final int NO_SERVER_ERROR_EXIT = 2;
  
   public static final int BAD_WS_VERSION_EXIT = 3;

   private static final String clusterFile = "cluster.xml";

   private static final String instanceFile = "instances.xml";
   
   /**
    * True when the "os.name" system property, upper-cased, starts with "WINDOWS". It selects
    * whether the per-site install scans the web server using the binary path or a control script.
    */
   public static final boolean isWindows = (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS"));
 
   // cmd line/config file arguments
   private Properties args;

   // non-argument variables
   private WebServerInfo wsInfo;

   /**
    * Built at the end of parseArgs from the host and from the cluster name, or the instance name
    * when no cluster is set. It stays null on the uninstall, list, bare upgrade and refresh paths.
    */
   private CIJndi jrunInfo;

   private boolean isRemove;

   private boolean isListConfigurations;

   private boolean isListServers;

   private boolean isUninstall;
   
   private boolean isUpgrade;
   
   private boolean doRestart;
   
   private boolean isCF;
   /**
    * Set only when the "site" argument equals the localized "CI.IISAllIndividulyGuiTag" text.
    * installConnector then installs on every configurable site instead of on one directory.
    */
   private boolean isIISSiteAllIndividually=false;
   /**
    * Set when the "vhost" argument equals the localized "CI.ApacheAllIndividuallyGuiTag" text,
    * ignoring case. installConnector then installs on each virtual host found.
    */
   private boolean isApacheSiteAllIndividually = false;
   /**
    * Filled only on the refresh path, with one entry for each stored configuration whose cluster
    * name matches. doIt then points wsInfo at each entry in turn.
    */
   private ArrayList<WebServerInfo> refreshList = new ArrayList<WebServerInfo>();

   /**
    * Reads the property file on top of args. Because args is passed as the defaults of the new
    * Properties, getProperty returns the file's value for any key the file defines and falls back
    * to args for every other key.
    */
   public ConnectorInstaller(Properties args, String propertyFile)
         throws FileNotFoundException, IOException,
            ConnectorInstallerException, Exception {
      Properties defaults;
      FileInputStream fis;
      
      // read in configuration file settings
      defaults = new Properties(args);
      fis = new FileInputStream(new File(propertyFile));
      defaults.load(fis);
      fis.close();

      // load settings with cmdline overriding config settings
      parseArgs(defaults);
   }

   /**
    * Used by the command line when no property file is given and by refreshClusterSettings. args
    * must hold every key that getDefaults sets, because parseArgs calls length() or isEmpty() on
    * them without null checks.
    */
   public ConnectorInstaller(Properties args) throws ConnectorInstallerException,Exception {
      parseArgs(args);
   }
   
   /**
    * Parse command line arguments and load WebServerInfo object
    * 
    * @param args
    *            Arguments provided with cmd line or config file
    * @throws ConnectorInstallerException
    *  
    */
   private void parseArgs(Properties args)
         throws ConnectorInstallerException,Exception {
    // Where the web server type "IIS" is supported, a Win32Handler is constructed before anything
    // else. Any exception from that constructor aborts parsing with the
    // "CIError.AnotherInstanceRunning" message.
    if((new WebServerInfo()).isSupportedWebServer("IIS")){
       try{	
           new Win32Handler();        
    	} catch( Exception e ) { 
    		  throw new ConnectorInstallerException(RB
       	               .getString(ConnectorInstaller.class,
                         "CIError.AnotherInstanceRunning"));        		 
        }
    }   
      
      this.args = args;
      String webServer, dir;
      // get required argument
      this.isRemove = Boolean.valueOf(args.getProperty("remove"))
            .booleanValue();
      this.isUninstall = Boolean.valueOf(args.getProperty("uninstall"))
            .booleanValue();
      this.isUpgrade = Boolean.valueOf(args.getProperty("upgrade"))
      .booleanValue();
      this.isListConfigurations = Boolean
            .valueOf(args.getProperty("list")).booleanValue();
      this.doRestart = Boolean.valueOf(args.getProperty("restart")).booleanValue();
      this.isCF = true;
      // The refresh path skips all argument validation. It takes every stored configuration
      // whose cluster name equals the refresh value exactly (case-sensitive), then returns. If
      // nothing matches, wsInfo stays null and refreshClusterSettings does nothing.
      if(args.getProperty("refresh") != null) {
          String refreshCluster = args.getProperty("refresh");
   	      PropertyFileEditor pfe = new PropertyFileEditor();
          Object[] o;
          while((o = pfe.nextFullEntry()) != null) {
        	  WebServerInfo wsi = (WebServerInfo) o[0];
        	  // The entry's second element goes onto the WebServerInfo before the cluster filter
        	  // runs, so every entry that matches carries it into refreshList.
        	  wsi.setHostname((String)o[1]);
        	  if(!wsi.getClustername().equals(refreshCluster)) {
        		  continue;
        	  }        	  
              wsInfo = wsi;
              wsInfo.setRefresh(true);
              // The cluster file sits beside the parent of the directory from CIUtil.getJRunDir.
              // For example, a directory of /opt/x/lib gives /opt/x/cluster.xml.
              String jrunDir = CIUtil.getJRunDir();
              String jrunPath = new File(jrunDir).getParent();     
              String p = jrunPath + File.separator + clusterFile;
              // When the cluster file is missing, isRemove keeps the value the "remove" argument
              // gave it and no cluster map is attached, so the configuration is reinstalled as it
              // was stored.
              if(new File(p).exists()) {
           	   ConfigParser cp = new ConfigParser(p);
					Map all = cp.doClusterList();
					// Every matching entry reads the same file for the same cluster name and so
					// reaches the same decision. That is why a single isRemove flag can rule the
					// whole refreshList in doIt.
					if(all.size() == 0) {
						isRemove = true;
					} else {
						// A cluster no longer in the file counts as one with no servers.
						Map values = (Map) all.get(refreshCluster);
						ArrayList serverList = values == null ? null : (ArrayList) values
								.get("serverlist");
						if (serverList != null && serverList.size() > 0) {
							wsInfo.setClusterMap(all);
						} else {
							isRemove = true;
						}
					}
              }
              refreshList.add(wsInfo);
          }   
          // Returning here skips the debug setting, all argument validation and the creation of
          // jrunInfo, so refresh entries rely only on what was stored with them.
          return;
      }
      CIUtil.setDebugEnabled(Boolean.valueOf(args.getProperty("debug")).booleanValue());
      boolean dirIsSite = false;

      webServer = args.getProperty("ws");      
      dir = args.getProperty("dir");   
      
      // An empty "dir" falls back to "site". dirIsSite records which one was used, so a later
      // error names the flag the user actually gave.
      if (dir.length() == 0){
	      dir = args.getProperty("site");
	      
	      if(dir.length() > 0)
	    	  dirIsSite=true;
      }      
      
      String host = args.getProperty("host");
      // An empty host becomes "localhost". This host goes into CIJndi on every later path, but
      // only the install path stores it on wsInfo.
      if (host.length() == 0)
         host = "localhost";

      // The three mode flags remove, upgrade and uninstall must not be combined with one another
      // or with list. For example, "-remove -list" fails with the "ConnectorInstaller.Bad2Args"
      // message naming remove and list.
      if (this.isRemove) {
         if (this.isListConfigurations)
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.Bad2Args", "remove", "list"));
         if (this.isUninstall)
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.Bad2Args", "remove", "uninstall"));
         if (this.isUpgrade)
             throw new ConnectorInstallerException(RB
            		 .getString(ConnectorInstaller.class,
                       "ConnectorInstaller.Bad2Args", "remove", "upgrade"));
      } 
      if (this.isUpgrade) {
          if (this.isListConfigurations)
             throw new ConnectorInstallerException(RB
                   .getString(ConnectorInstaller.class,
                         "ConnectorInstaller.Bad2Args", "upgrade", "list"));
          if (this.isUninstall)
             throw new ConnectorInstallerException(RB
                   .getString(ConnectorInstaller.class,
                         "ConnectorInstaller.Bad2Args", "upgrade", "uninstall"));
          if (this.isRemove)
              throw new ConnectorInstallerException(RB
            		  .getString(ConnectorInstaller.class,
                         "ConnectorInstaller.Bad2Args", "upgrade", "remove"));
       }      
       if (this.isUninstall) {
         if (this.isListConfigurations)
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.Bad2Args", "uninstall", "list"));
         if (this.isUpgrade)
             throw new ConnectorInstallerException(RB
                   .getString(ConnectorInstaller.class,
                         "ConnectorInstaller.Bad2Args", "uninstall", "upgrade"));
         // Uninstall acts on every stored configuration, so naming a web server or directory is
         // rejected. wsInfo and jrunInfo stay null because removeAll sets wsInfo itself for each
         // entry.
         if (webServer.length() > 0)
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.Bad2Args", "uninstall", "ws"));
         if (dir.length() > 0)
             throw new ConnectorInstallerException(RB
                   .getString(ConnectorInstaller.class,
                         "ConnectorInstaller.Bad2Args", "uninstall",  (dirIsSite ? "site" : "dir" )));         
         return;
      }
      // Listing needs no WebServerInfo. listConfigurations reads the "ws" filter straight from
      // args.
      if (this.isListConfigurations) {
         return;
      }
      // An upgrade with neither ws nor dir/site returns with wsInfo still null. doIt reads that
      // null as a request to upgrade every stored configuration.
      if (this.isUpgrade	
    		  && webServer.length() == 0 && dir.length() == 0)
            	  		    	  
    	return;
      
      // Checking for IIS Site (for ALL sites individualy tag)
      
    if (dirIsSite){
    
	   String str1 = RB.getString(this, "CI.IISAllIndividulyGuiTag");
	   // The match is exact and case-sensitive. dir is set to null before WebServerInfo is built,
	   // so no single site is targeted.
	   if (dir.equals(str1)) {
	         this.isIISSiteAllIndividually = true;
	         dir = null;   
	      }
    }
     
     // An instance and a cluster are alternative targets, so giving both non-empty is rejected.
     // Both keys must be present, because isEmpty is called on them directly.
     if ( !args.getProperty("instance").isEmpty() && !args.getProperty("cluster").isEmpty()) {
    	 throw new ConnectorInstallerException(RB
                 .getString(ConnectorInstaller.class,
                    "ConnectorInstaller.Bad2Args", "instance" , "cluster" ) );
     }

      this.wsInfo = new WebServerInfo(webServer, dir);
      // Install and remove of type "Apache" need a virtual host. main fills in "All" when ws is
      // "apache" in any case and vhost is empty, so this check mainly catches property-file input.
      if (wsInfo.getWebServer().equals("Apache") && !this.isUpgrade) {
         if (args.getProperty("vhost").length() == 0) {
            throw new ConnectorInstallerException(RB
                  .getString(this,
                        "ConnectorInstaller.NoApacheVHostSite"));	            
         } else if (args.getProperty("vhost").equalsIgnoreCase(
               RB.getString(this, "CI.ApacheAllIndividuallyGuiTag")))
            this.isApacheSiteAllIndividually = true;
      }
      String instanceName = args.getProperty("instance");
      if( !instanceName.isEmpty()) {
    	    boolean multiserverok = false;
    	    String cjrtype = "";
    	 try {
	      String jrunDir = CIUtil.getJRunDir();
		  String jrunPath = new File(jrunDir).getParent();     
		  String p = jrunPath + File.separator + instanceFile;
		  if(new File(p).exists()) {
	          ConfigParser cp = new ConfigParser(p);
	          Map all = cp.doServerList();
	      	  if(all.keySet().contains(instanceName)){
	      		Map values = (Map)all.get(instanceName);
	      	 	String iRemote = (String) values.get("remote");
	      	 	if(!Boolean.parseBoolean(iRemote)) {
	          			multiserverok = true;
	      	 		} else {
	      	 			cjrtype = "Local";
	      	 		}
	      	 	}
		  	}
	      } catch (Exception ex) {}        	  
            // The instance name is stored whatever the lookup above found, and any exception from
            // that lookup is ignored.
            wsInfo.setInstancename(instanceName);
      }
      // if cf content is outside the install location, the "cfscripts" argument passes its path

      if ( args.getProperty("cfscripts") == null) {
    	     // Without "cfscripts", the path is built three levels above the jar directory. For
    	     // example, a jar directory of /a/b/c/d/lib gives a root of /a/b and a path of
    	     // /a/b/<instance>/wwwroot/cf_scripts.
    	     String jarpath = CIUtil.getJarDir();
    	     File f = new File(jarpath);
    	     String ctroot = f.getParentFile().getParentFile().getParent();
    	     wsInfo.setCfscriptsPath(ctroot + File.separator + wsInfo.getInstancename() +  File.separator + "wwwroot" + File.separator + "cf_scripts");
    	} else {
    		wsInfo.setCfscriptsPath(args.getProperty("cfscripts"));
     }

      // Cluster checks, the filter flag and the hostname apply only to an install. Remove and
      // upgrade work from the configuration as it is given.
      if (!this.isRemove && !this.isUpgrade) {
         wsInfo.setUseIISFilter(true);   
			String cluster = args.getProperty("cluster").trim();
			if (cluster.length() > 0) {
				// Cluster names are matched ignoring case, so "Prod" matches a stored "prod". A
				// matching cluster with a missing or empty "serverlist" fails with
				// "InvalidCluster", and a missing file or no match fails with "BadClusterName".
				boolean clusterFound = false;
				String jrunDir = CIUtil.getJRunDir();
				String jrunPath = new File(jrunDir).getParent();
				String p = jrunPath + File.separator + clusterFile;
				if (new File(p).exists()) {
					ConfigParser cp = new ConfigParser(p);
					Map all = cp.doClusterList();
					Iterator itr = all.keySet().iterator();
					while (itr.hasNext()) {
						String clusterName = (String) itr.next();
						if (clusterName.equalsIgnoreCase(cluster)) {
							clusterFound = true;
							Map values = (Map) all.get(clusterName);
							ArrayList serverList = (ArrayList) values
									.get("serverlist");
							if (serverList == null
									|| serverList.size() == 0) {
								throw new ConnectorInstallerException(
										RB          
												.getString(
														ConnectorInstaller.class,
														"ConnectorInstaller.InvalidCluster",
														cluster));
							}

						}
					}
					wsInfo.setClusterMap(all);
					// The name is stored as the user typed it, not as it is spelled in the cluster
					// file.
					wsInfo.setClustername(cluster);
						
					}
				if(clusterFound == false) {
				  throw new ConnectorInstallerException(
						RB          
								.getString(
										ConnectorInstaller.class,
										"ConnectorInstaller.BadClusterName",
										cluster));
				}
			   }
			wsInfo.setHostname(host);
      }
      String jndiSuffix = "";
      // The JNDI suffix is the cluster name when one is set, otherwise the instance name.
      // getClustername must not return null here.
      if( wsInfo.getClustername().equals("")) { 
    	  jndiSuffix = wsInfo.getInstancename();
      } else { 
    	  jndiSuffix = wsInfo.getClustername();
      }
      this.jrunInfo = new CIJndi(host, jndiSuffix);
      wsInfo.setApialloc(Boolean.valueOf(args.getProperty("apialloc"))
    	         .booleanValue());
      wsInfo.setWS32(Boolean.valueOf(args.getProperty("ws32"))
    	         .booleanValue());
      // CJR Args
      String strParseNumber = null;
      // strParseNumber keeps the value that is being parsed, so the error message quotes the exact
      // bad text. For example, connectionPoolSize "ten" reports "ten". Boolean.parseBoolean never
      // throws, and any text other than "true" in some case gives false.
      try {
    	 if( (strParseNumber = args.getProperty("connectionPoolTimeout")) != null )
    		 wsInfo.setConnectionTimeout(Integer.parseInt(strParseNumber)) ;
    	 if( (strParseNumber = args.getProperty("connectionPoolSize")) != null )
    		 wsInfo.setConnectionPoolSize(Integer.parseInt(strParseNumber)) ;
    	 if( (strParseNumber = args.getProperty("reuseConnectionCount")) != null )
    		  wsInfo.setResueCount(Integer.parseInt(strParseNumber)) ;
    	 if( (strParseNumber = args.getProperty("verboseLogging")) != null )
    		 wsInfo.setVerboseLogging( Boolean.parseBoolean(strParseNumber) );
    	 if( (strParseNumber = args.getProperty("enableBuffering")) != null )
    		 wsInfo.setEnableBuffer(Boolean.parseBoolean(strParseNumber) );
    	 if( (strParseNumber = args.getProperty("skipIISCustomErrors")) != null )
    		 wsInfo.setSetSkipCustomErros(Boolean.parseBoolean(strParseNumber) );
		
      }catch (java.lang.NumberFormatException ex) {	   
    	  throw new ConnectorInstallerException(RB          
				.getString(ConnectorInstaller.class,
						"ConnectorInstaller.WrongValueErr",
						strParseNumber));
      }     
      
      strParseNumber = args.getProperty("isWebServiceON");
      if (strParseNumber != null) {
          // The option is accepted only when getPlatform equals "intel-macosx64". On any other
          // platform even "false" is rejected.
          if( !wsInfo.getPlatform().equals("intel-macosx64") ){
        	  throw new ConnectorInstallerException(RB          
						.getString(ConnectorInstaller.class,
								"ConnectorInstaller.ErrorArgForWS",
								"isWebServiceON"));
          }
    	  wsInfo.setWebServiceON( Boolean.valueOf(strParseNumber) );

      }

      
      if ((strParseNumber = args
    		   .getProperty("allowedIPList")) != null) {
    	   // The IP list is stored as the raw argument string, with no parsing here.
    	   wsInfo.setAllowedIPs(strParseNumber);
      }
      
      // Finally the web server specific options
      this.setBinFile(args.getProperty("bin"));
      this.setApacheApxs(Boolean.valueOf(args.getProperty("apxs"))
            .booleanValue());
      this.setApacheServiceName(args.getProperty("service"));
      this.setApacheScriptFile(args.getProperty("script"));
      this.setApacheVHost(args.getProperty("vhost"));
   }

   /**
    * Perform the requested action on the configured WebServer
    * 
    * @throws Exception
    */
   private void doIt() throws Exception {
      // A refresh acts on each configuration of the cluster in turn, and on nothing when none
      // belongs to it.
      if (args.getProperty("refresh") != null) {
         for (WebServerInfo refreshed : refreshList) {
            // wsInfo is rebound because removeConnector and installConnector read the field and
            // not a parameter.
            wsInfo = refreshed;
            if (this.isRemove)
               removeConnector();
            else
               installConnector();
         }
         return;
      }
      // The first mode that is set wins, in this order: remove, uninstall, upgrade, list, install.
      // parseArgs has already rejected any conflicting pair.
      if (this.isRemove)
         removeConnector();
      else if (this.isUninstall)
         removeAll();
      else if (this.isUpgrade ) {
    	 // wsInfo is null only when parseArgs returned early for an upgrade with no ws and no
    	 // dir/site.
    	 if (wsInfo == null)
    		 upgradeAll();
    	 else
    		 upgradeConnector();
      }
      else if (this.isListConfigurations)
         listConfigurations();
      else {
         installConnector();
      }
   }

   /**
    * Set the optional Apache NT service name
    * 
    * @param service
    *            Apache NT service name
    * @throws ConnectorInstallerException
    *            when service name specified for non-NT Apache version
    */
   private void setApacheServiceName(String service)
         throws ConnectorInstallerException {
      // A service name is accepted only for the type "Apache" on a platform whose separator is a
      // backslash. For example, "-service" on a slash-separated platform fails with
      // "ConnectorInstaller.BadArgForWS".
      if (service.length() > 0) {
         if (!wsInfo.getWebServer().equals("Apache")
               || File.separatorChar != '\\')
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.BadArgForWS", "-service",
                        wsInfo.getWebServer()));
         wsInfo.setApacheNTServiceName(service);
      }
   }

   /**
    * Set the optional Apache/Nginx pathname for binary file
    * 
    * @param filename
    *            Apache/Nginx binary filename
    * @throws ConnectorInstallerException
    *            when bin file specified for a web server other than Apache or Nginx
    */
   private void setBinFile(String filename) throws ConnectorInstallerException {
      // An empty value is ignored. A binary path goes to the "Apache" or "Nginx" setter, and any
      // other web server type fails with "BadArgForWS" naming "-bin".
      if (filename.length() > 0) {
         if (wsInfo.getWebServer().equals("Apache"))
           wsInfo.setApacheBinPath(filename);
         else if(wsInfo.getWebServer().equals("Nginx"))
         wsInfo.setNginxBinPath(filename);
         else
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.BadArgForWS", "-bin",
                        wsInfo.getWebServer()));
      }
   }

   /**
    * Set the optional control script path for Unix Apache
    * 
    * @param filename
    *            Apache control script path
    * @throws ConnectorInstallerException
    *            when script specified for something other than Unix Apache
    */
   private void setApacheScriptFile(String filename)
         throws ConnectorInstallerException {
      // A control script is accepted only for the type "Apache" on a slash-separated platform, the
      // opposite of the rule for the service name.
      if (filename.length() > 0) {
         if (!wsInfo.getWebServer().equals("Apache")
               || File.separatorChar != '/')
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.BadArgForWS", "-script",
                        wsInfo.getWebServer()));
         wsInfo.setApacheScriptPath(filename);
      }
   }

   /**
    * Set the optional Apache virtual host alias name
    * 
    * @param vHost
    *            Apache Virtual host alias name
    * @throws ConnectorInstallerException
    *            when vhost name specified for non-APACHE version
    */
   private void setApacheVHost(String vHost) throws ConnectorInstallerException {
      if (vHost.length() > 0) {
         // Any non-empty virtual host for a type other than "Apache" is an error. This includes a
         // vhost value taken from a property file.
         if (!wsInfo.getWebServer().equals("Apache"))
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.BadArgForWS", "-vhost",
                        wsInfo.getWebServer()));
         wsInfo.setApacheVirtualHost(vHost);
      }
   }

   /**
    * Set the optional Apache apxs flag to "true"
    * 
    * @param apxs
    *            boolean
    * @throws ConnectorInstallerException
    *            when apxs specified on something other than UNIX APACHE version
    */
   private void setApacheApxs(boolean apxs) throws ConnectorInstallerException {
      // For anything other than "Apache" on a slash-separated platform, apxs false is silently
      // ignored and apxs true is an error. Only the allowed case stores the flag.
      if (!(wsInfo.getWebServer().equals("Apache") && File.separatorChar == '/')) {
         // ignore unless set
         if (apxs)
            throw new ConnectorInstallerException(RB
                  .getString(ConnectorInstaller.class,
                        "ConnectorInstaller.BadArgForWS", "-apxs",
                        wsInfo.getWebServer()));
      } else
         wsInfo.setApacheApxs(apxs);
   }

   /**
    * Perform installing the Connector
    * 
    * @throws Exception
    */
   private void installConnector() throws Exception {
      WebServerInstaller wsi;
      
     
   

      // In the all-individually modes, each site or virtual host gets its own installer run.
      // Otherwise one installer is built for the current wsInfo and jrunInfo.
      if (this.isIISSiteAllIndividually == true || this.isApacheSiteAllIndividually == true) {
 		/*
 		 * Trigger the installation of the CF Connector for each configured web
 		 * site, either IIS or APACHE
 		 */
         if (this.isIISSiteAllIndividually)
 			installAllIISConnectorsIndividually();
 		else if (this.isApacheSiteAllIndividually)
 			installAllApacheConnectorsIndividually();
 	}
     
     else {
	
	      wsi = WebServerInstaller.createObject(wsInfo, jrunInfo);
	      // Without a restart, installConnector(false) is called. With a restart, isColdFusion()
	      // configurations use installConnector(true), and all others use the no-argument form,
	      // whose WebServerException is only logged, so the run still reports success.
	      if (!this.doRestart) {
	          wsi.installConnector(false);
	       } else if(wsInfo.isColdFusion()) {
		          wsi.installConnector(true);
		  } else {
			      try {
			          wsi.installConnector();
			     } catch (WebServerException wsex) {
			    	 // ignore install failure, only log it
			    	 CIUtil.logInfo(wsex.getLocalizedMessage());
			     }
	      }
	      // restartRequired is read after the install, so the message reflects what that call
	      // decided.
	      if (wsi.restartRequired)
	            System.err.println(RB.getString(ConnectorInstaller.class,
	            		"CISuccess.RestartRequired"));
	      // Refresh runs report by cluster name instead of by web server and directory.
	      if( ! wsInfo.isRefresh()) {    
	    	   System.out.println(RB.getString(ConnectorInstaller.class,
                         "CISuccess.Install", wsInfo.getWebServerDisplay(),
                         wsInfo.formatWebServerDir()));
	      } else {
	    	  System.out.println(RB.getString(ConnectorInstaller.class,
                      "CISuccess.Refresh", wsInfo.getClustername() ));
	      }
	   }
   }
   
   	/**
   	 * Finds a control script for the per-site scan on non-Windows systems. An explicit script path
   	 * is returned quoted through CIUtil.quotePath. Otherwise each candidate below is tried in
   	 * order and the first one that is a regular file is returned unquoted, or null if none is
   	 * found.
   	 */
   	private String getApacheScriptPath() {
		
		if (wsInfo.getApacheScriptPath().length() > 0)
			return CIUtil.quotePath(wsInfo.getApacheScriptPath());

		String path = null;

		String[] paths = { "bin/apachectl", "/usr/sbin/apache2ctl",
				"/usr/sbin/apachectl",
				"/etc/init.d/httpd", "/etc/init.d/apache",
				"/etc/rc.d/init.d/httpd", "/etc/rc.d/init.d/apache",
				"/sbin/init.d/apache", "/sbin/init.d/httpd",
				"/usr/local/apache/bin/apachectl",
				"/usr/apache/bin/apachectl" ,"/etc/init.d/apache2", "bin/strongholdctl", "/usr/local/stronghold/bin/strongholdctl" };
		for (int i = 0; i < paths.length; i++) {
			File test;
			// Entries that begin with the separator are absolute. Others are resolved against the
			// parent of the web server directory, so a directory of /srv/ws/conf turns
			// "bin/apachectl" into /srv/ws/bin/apachectl. On a backslash platform every entry
			// counts as relative.
			if (paths[i].charAt(0) == File.separatorChar)
				test = new File(paths[i]);
			else {
				test = new File(wsInfo.getWebServerDir()).getParentFile();
				test = new File(test, paths[i]);
			}
			if (test.isFile()) {
				path = test.getPath();
				break;
			}
		}
		return path;
	}
   
   private void installAllApacheConnectorsIndividually()
			throws Exception {
		/*
		 * 1. get configured sites and locations 2. collect the sites that
		 * are not configured or configured at another location 3. install
		 * each of them
		 */
		PropertyFileEditor pfe = new PropertyFileEditor();
		WebServerInstaller wsi;
		boolean doRestart = this.doRestart;
		
		// ApacheWebSites keeps the site lists in static state. They must be filled and marked
		// against wsInfo before getWebSites and getConfiguredSites are read.
		if (isWindows)
			ApacheWebSites.populateWebSites(wsInfo.getApacheBinPath(),
					wsInfo.getWebServerDir());
		else
			ApacheWebSites.populateWebSites((wsInfo.getApacheScriptPath().length() > 0 ? wsInfo.getApacheScriptPath() : getApacheScriptPath() ),
					wsInfo.getWebServerDir());
		ApacheWebSites.setConfiguredWebSites(wsInfo);
		ArrayList all = ApacheWebSites.getWebSites();
		Map configured = ApacheWebSites.getConfiguredSites();
		if (all == null)
			return;

		ListIterator itr = all.listIterator();
		ArrayList<String> installList = new ArrayList();

		while (itr.hasNext()) {
			WebSite ws = (WebSite) itr.next();
			// A site is skipped only when the parent directory of its configuration file equals
			// the stored location. For example, /etc/h/sites/a.conf with a stored /etc/h/sites is
			// skipped, and an unconfigured site is always installed.
			if (configured.containsKey(ws.getSiteName())) {
				String installconfloc = FileUtils.normalizeSeparator(ws.getConfLocation());
				String configuredconfloc = FileUtils.normalizeSeparator((String) configured.get(ws.getSiteName()));
				// if they are not the same, then reinstall
				if(!((new File(installconfloc).getParent())).equals(
							(new File(configuredconfloc).getPath())))
					installList.add(ws.getSiteName());
			} else
				installList.add(ws.getSiteName());
		}
		// The localized "all individually" and "all sites" entries are not real virtual hosts, so
		// they are removed before installing.
		if (installList.contains(RB.getString(CIUtil.class,
                "CI.ApacheAllIndividuallyGuiTag")))
			installList.remove(RB.getString(CIUtil.class,
                "CI.ApacheAllIndividuallyGuiTag"));
			
		if (installList.contains(RB.getString(CIUtil.class,
                "CI.ApacheAllSitesGuiTag")))
			installList.remove(RB.getString(CIUtil.class,
                "CI.ApacheAllSitesGuiTag"));
			
		// With nothing to install, the message is printed and the loop below does no work.
		if (installList.size() == 0) {
			System.out
					.println(RB.getString(ConnectorInstaller.class,
							"CI.ApacheWebServerUnconfigurable"));
		}

		for (int i = 0; i < installList.size(); i++) {
			String name = installList.get(i);
			// The same wsInfo is reused for each host. Clearing the app server directory makes the
			// new installer work it out again for this host.
			wsInfo.setApacheVirtualHost(name);
			wsInfo.setAppServerWebServerDir(null);
			wsi = WebServerInstaller.createObject(wsInfo, jrunInfo);

			wsi.installConnector(false);
			if( ! wsInfo.isRefresh()) {    
	    	   System.out.println(RB.getString(ConnectorInstaller.class,
                "CISuccess.Install", wsInfo.getWebServerDisplay(),
                wsInfo.formatWebServerDir()));
			} else {
				System.out.println(RB.getString(ConnectorInstaller.class,
                  "CISuccess.Refresh", wsInfo.getClustername() ));
			}
			// The local copy of doRestart means at most one restart, after the last host. No
			// single install call restarts the server.
			if (doRestart && i == (installList.size() - 1))
				wsi.restartWS();
		}
	}
	
   /**
    * Install the Connector for each configurable IIS web site
    * 
    * @throws Exception
    */
	private void installAllIISConnectorsIndividually() throws Exception {

		WebServerInstaller wsi;
		PropertyFileEditor pfe = new PropertyFileEditor();
		// getConfigurable supplies the sites to install on. Each site name becomes the web server
		// directory of the shared wsInfo before a fresh installer is created.
		IISWebSites iisSites = new IISWebSites(pfe, false);
		ArrayList all = iisSites.getConfigurable();
		boolean isCJR = wsInfo.isColdFusion();
		for (int i = 0; i < all.size(); i++) {
			WebSite ws = (WebSite) all.get(i);

			wsInfo.setWebServerDirectory(ws.getSiteName());
			wsInfo.setAppServerWebServerDir(null);
			wsi = WebServerInstaller.createObject(wsInfo, jrunInfo);
			wsi.installConnector(false);
			if( ! wsInfo.isRefresh()) {    
		    	   System.out.println(RB.getString(ConnectorInstaller.class,
	                "CISuccess.Install", wsInfo.getWebServerDisplay(),
	                wsInfo.formatWebServerDir()));
	        } else {
					System.out.println(RB.getString(ConnectorInstaller.class,
                  "CISuccess.Refresh", wsInfo.getClustername() ));
			}
			// The restart happens once, after the last site, and only if the field doRestart is
			// set.
			if (doRestart && i == (all.size() - 1))
				wsi.restartWS();
		}
	}



   /**
    * Remove the Connector
    * 
    * @throws Exception
    */
   private void removeConnector() throws Exception {
      WebServerInstaller wsi;
      // Removal builds the installer from wsInfo alone, without jrunInfo.
      wsi = WebServerInstaller.createObject(wsInfo);       
      if (!this.doRestart) {
          wsi.removeConnector(false);
       } else if(isCF || wsInfo.isColdFusion()) {
    	      wsi.removeConnector(true);
	  } else {
	      try {
	           wsi.removeConnector();
	      } catch (WebServerException wsex) {
	    	 // ignore remove failure - may not have been installed
	    	  CIUtil.logInfo(wsex.getLocalizedMessage());
	      }    	 
      }
      if (wsi.restartRequired) {
            System.err.println(RB.getString(ConnectorInstaller.class,
            		"CISuccess.RestartRequired"));
      }
      
      System.out.println(RB.getString(ConnectorInstaller.class,
            "CISuccess.Remove", wsInfo.getWebServerDisplay(), wsInfo
            .formatWebServerDir()));
   }
   
   /**
    * Remove all configured Connectors
    * 
    * @throws Exception
    */
   private void removeAll() throws Exception {
      PropertyFileEditor pfe = new PropertyFileEditor();
      int numServers = 0;
      int numFailures = 0;
      // wsInfo is rebound to each stored entry so removeConnector acts on it. A failure is printed
      // and counted and the loop goes on; for example, with three entries and one failure all
      // three are tried, and then an exception is thrown.
      while ((wsInfo = pfe.nextEntry()) != null) {
         try {         
             removeConnector();
         } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage() != null ? ex
                  .getLocalizedMessage() : ex.toString());
            numFailures++;
         }
         numServers++;
      }
      // No stored entries is reported only on stderr and is not an error.
      if (numServers == 0)
         System.err.println(RB.getString(ConnectorInstaller.class,
               "ConnectorInstaller.NoConfigurations"));
      else if (numFailures > 0)
            throw new ConnectorInstallerException(RB.getString(
                  ConnectorInstaller.class, "CIError.RemoveAll"));
   }

   /**
    * Perform upgrade of the Connector
    * 
    * @throws Exception
    */
   private void upgradeConnector() throws Exception {
	  // upgradeConnector reports whether anything changed, which selects the "CISuccess.Upgrade"
	  // or "CISuccess.NoUpgrade" message.
	  boolean upgraded;
      WebServerInstaller wsi = WebServerInstaller.createObject(wsInfo);     
      try {	    
	        if (!this.doRestart) {
	        	upgraded = wsi.upgradeConnector(false);
	        } else if(isCF || wsInfo.isColdFusion()) {
	        	upgraded = wsi.upgradeConnector(true);
	        } else {
	        	upgraded = wsi.upgradeConnector();
	        }
	        if (wsi.restartRequired) {
	            System.err.println(RB.getString(ConnectorInstaller.class,
	            		"CISuccess.RestartRequired"));
	        }
		    if (upgraded)	    	
		    System.out.println(RB.getString(ConnectorInstaller.class,
                         "CISuccess.Upgrade", wsInfo.getWebServerDisplay(),
                         wsInfo.formatWebServerDir()));
		    else
		    System.out.println(RB.getString(ConnectorInstaller.class,
                         "CISuccess.NoUpgrade", wsInfo.getWebServerDisplay(),
                         wsInfo.formatWebServerDir()));
	  } catch(Exception ex) {
		  // Any failure prints "CIError.NoUpgrade" for this configuration and is rethrown, so
		  // upgradeAll can count it.
		  System.err.println(RB.getString(ConnectorInstaller.class,
                    "CIError.NoUpgrade", wsInfo.getWebServerDisplay(),
                    wsInfo.formatWebServerDir()));
			throw ex;
	  }
   }   
   
   /**
    * Upgrade all configured Connectors
    * 
    * @throws Exception
    */
   private void upgradeAll() throws Exception {
      PropertyFileEditor pfe = new PropertyFileEditor();
      int numServers = 0;
      int numFailures = 0;
      // Each stored entry is upgraded in turn. Failures are counted, and after all entries have
      // been tried a single "CIError.Upgrade" is thrown if any failed.
      while ((wsInfo = pfe.nextEntry()) != null) {
         try {
        	  upgradeConnector();
         } catch (Exception ex) {
            System.err.println(ex.getLocalizedMessage() != null ? ex
                  .getLocalizedMessage() : ex.toString());
            numFailures++;
         }
         numServers++;
      }
      if (numServers == 0)
         System.err.println(RB.getString(ConnectorInstaller.class,
               "ConnectorInstaller.NoConfigurations"));
      else if (numFailures > 0)
            throw new ConnectorInstallerException(RB.getString(
                  ConnectorInstaller.class, "CIError.Upgrade"));
   }

   /**
    * List all configured Connectors
    * 
    * @throws Exception
    */
   private void listConfigurations() throws Exception {
      PropertyFileEditor pfe = new PropertyFileEditor();
	  Object[] o;
	  WebServerInfo wsi;
      int numServers = 0;
      boolean listedIIS = false;
      String dir;
      
 
      // An empty "ws" lists every type. Otherwise only entries whose web server matches, ignoring
      // case, are shown.
      String ws = args.getProperty("ws");
      

      while ((o = pfe.nextFullEntry()) != null) {
		  wsi = (WebServerInfo) o[0];
		  String instancename = (String) o[1];
		  String clustername = (String)o[2];
		  if(!"".equals(ws)) {
			  if(!wsi.getWebServer().equalsIgnoreCase(ws))
				  continue;
		  }
	      
         // The first "IIS" entry prints every IIS site through listIISWebSites, and later IIS
         // entries are skipped and not counted. wsInfo is set because listIISWebSites reads its
         // display name from the field.
         if (wsi.getWebServer().equals("IIS")) {
            if (listedIIS)
               continue;
            listedIIS = true;           
            wsInfo = wsi;
            listIISWebSites();
         } else {            
                // Other web servers are shown as the canonical, quoted directory followed by the
                // virtual host in parentheses.
                dir = new File(wsi.getWebServerDir()).getCanonicalPath();
                dir = CIUtil.quotePath(dir);
                dir += " (" + wsi.getApacheVirtualHost() + ")";
             System.out.println(wsi.getWebServerDisplay() + " : " + dir);
             
             
         }        
         numServers++;
      }

      if (numServers == 0)
         System.err.println(RB.getString(ConnectorInstaller.class,
               "ConnectorInstaller.NoConfigurations"));
   }

   /**
    * Prints the configured and unconfigured IIS sites with their counts, taking the web server
    * display name from wsInfo. Any exception prints a stack trace and CIConstants.UNKNOWN_VALUE
    * and is not rethrown.
    */
   public void listIISWebSites() {
       try {
        
          ListIterator itr;
          StringBuffer temp;
          String globalSiteName = RB.getString(this, "CI.IISAllSitesGuiTag");
          WebSite ws;
          PropertyFileEditor pfe = new PropertyFileEditor();          
          IISWebSites iisSites  = new IISWebSites(pfe, true);
          ArrayList configuredWebSites = iisSites.getConfigured();
          ArrayList unconfiguredWebSites = iisSites.getUnconfigured();
      
          System.out.println(wsInfo.getWebServerDisplay() + " : ");               
          System.out.println(RB.getString(this, "CI.IISList",
               Integer.toString(configuredWebSites.size()), Integer
                     .toString(unconfiguredWebSites.size())));
          if (configuredWebSites.size() > 0) {
             System.out
                   .println(RB.getString(this, "CI.IISConfiguredSites"));

             itr = configuredWebSites.listIterator();
             while (itr.hasNext()) {
                ws = (WebSite) itr.next();
                // The metabase key is padded with fifteen spaces and cut to fifteen characters,
                // making a fixed-width column. For example, key "1" becomes "1" and fourteen
                // spaces, and a longer key is cut short.
                temp = new StringBuffer(ws.getMetabaseKey());
                temp.append("               ");
                System.out.print(RB.getString(this, "CI.IISWebSiteDisplay",
                      temp.substring(0,15), ws.getSiteName()));
                // A configured site that is not the global site but is covered by the global
                // configuration is marked with the all-sites label.
                if (!ws.isGlobalSite()
                      && iisSites.isConfiguredUnderGlobal(ws))
                   System.out.println(" (" + globalSiteName + ")");
                else
                   System.out.println("");
             }
          }
          if (unconfiguredWebSites.size() > 0) {
             System.out.println(RB.getString(this,
                   "CI.IISUnconfiguredSites"));
             
             
             itr = unconfiguredWebSites.listIterator();
             while (itr.hasNext()) {
                ws = (WebSite) itr.next();
                temp = new StringBuffer(ws.getMetabaseKey());
                temp.append("               ");
                System.out.println(RB.getString(this, "CI.IISWebSiteDisplay",
                      temp.substring(0,15), ws.getSiteName()));
             }
          }  
       } catch (Exception ex) {
          ex.printStackTrace();
          System.out.println( CIConstants.UNKNOWN_VALUE );
       }
   }

   /**
    * Static entry point that refreshes every stored configuration of the named cluster. It uses
    * the defaults from getDefaults plus "refresh", so parseArgs takes only the refresh path. doIt
    * runs only when at least one stored configuration matched.
    */
   public static void refreshClusterSettings(String clustername) throws Exception, ConnectorInstallerException {
       Properties defaults;
	   ConnectorInstaller ci;
	   defaults = getDefaults();
	   defaults.setProperty( "refresh", clustername);
       ci = new ConnectorInstaller(defaults);
       if (ci.wsInfo != null ) {
           ci.doIt();
        }
   }
  
   /**
    * Label handed to CIUtil.createLogger.
    */
   static String getInfo() {
      return "Tomcat Connector";
   }

   public static void main(String[] args) {
      String terminal = "", propertyFile = "";
      int i = 0;
      ConnectorInstaller ci;
      Properties defaults;

      defaults = getDefaults();
      // parse arguments

      while ( i < args.length
            && (args[i].startsWith("-") || args[i].startsWith("/"))) {
         String flag = args[i++].substring(1);
         if ((flag).equals("i")) {
            // Only "gui" is accepted after "-i". The next argument is consumed even when it does
            // not match, and "-i cmdline" ends with "BadInterface".
            if (i < args.length && args[i++].equalsIgnoreCase(INTERFACE_GUI))
               terminal = INTERFACE_GUI;
            else
               printErrorAndExit("ConnectorInstaller.BadInterface", flag);
         } else if ((flag).equals("f")) {
            if (i < args.length)
               propertyFile = args[i++];
            else
               printErrorAndExit("ConnectorInstaller.BadPropertyFile", flag);
         } else if (flag.equals("ws")) {
            if (i < args.length)
               defaults.setProperty("ws", args[i++]);
            else
               printErrorAndExit("ConnectorInstaller.BadWS", flag);
         } else if (flag.equals("dir") || flag.equals("site")) {
            if (i < args.length)
               defaults.setProperty(flag, args[i++]);
            else
               printErrorAndExit("ConnectorInstaller.BadConfigDir", flag);
         } else if (flag.equals("host")) {
            if (i < args.length)
               defaults.setProperty("host", args[i++]);
            else
               printErrorAndExit("ConnectorInstaller.BadHost", flag);
         } else if (flag.equals("vhost")) {
            if (i < args.length)
               defaults.setProperty("vhost", args[i++]);
            else
               printErrorAndExit("ConnectorInstaller.BadVHost", flag);
         } else if (flag.equals("cluster")) {
              if (i < args.length)
                 defaults.setProperty("cluster", args[i++]);
              else
                 printErrorAndExit("ConnectorInstaller.BadCluster", flag);
         } else if (flag.equals("instance")) {
                if (i < args.length)
                   defaults.setProperty("instance", args[i++]);
                else
                   printErrorAndExit("ConnectorInstaller.BadInstance", flag);
         } else if (flag.equals("cfscripts")) {
              if (i < args.length)
                 defaults.setProperty("cfscripts", args[i++]);
              else
                 printErrorAndExit("ConnectorInstaller.BadCfscripts", flag);
         } else if (flag.equals("service")) {
               if (i < args.length)
                  defaults.setProperty("service", args[i++]);
               else
                  printErrorAndExit("ConnectorInstaller.BadServiceName", flag);
         } else if (flag.equals("bin")) {
               if (i < args.length)
                  defaults.setProperty("bin", args[i++]);
               else
                  printErrorAndExit("ConnectorInstaller.BadBinFile", flag);
         } else if (flag.equals("script")) {
              if (i < args.length)
                  defaults.setProperty("script", args[i++]);
              else
                  printErrorAndExit("ConnectorInstaller.BadScriptFile", flag);
         }else if (flag.equals("refresh")) {
              if (i < args.length)
                  defaults.setProperty("refresh", args[i++]);
              else
                  printErrorAndExit("ConnectorInstaller.BadCluster", flag);
         } else if (flag.equals("norestart")) {
              defaults.setProperty("restart", "false");
         } else if (flag.equals("list"))
            defaults.setProperty("list", "true");
         else if (flag.equals("remove"))
            defaults.setProperty("remove", "true");
         else if (flag.equals("uninstall"))
             defaults.setProperty("uninstall", "true");
         else if (flag.equals("upgrade"))
             defaults.setProperty("upgrade", "true");
         else if (flag.equals("ws32"))
            defaults.setProperty("ws32", "true");
         else if (flag.equals("apxs"))
            defaults.setProperty("apxs", "true");
         else if (flag.equalsIgnoreCase("reuseConnectionCount")){
        	if( i < args.length)
        		defaults.setProperty("reuseConnectionCount", args[i++]);
         } else if (flag.equalsIgnoreCase("connectionPoolTimeout")){
          	if( i < args.length)
          		defaults.setProperty("connectionPoolTimeout", args[i++]);
         } else if (flag.equalsIgnoreCase("connectionPoolSize")){
            if( i < args.length)
            	defaults.setProperty("connectionPoolSize", args[i++]);
         } else if (flag.equalsIgnoreCase("verboseLogging")){	
        		defaults.setProperty("verboseLogging", "true");          	
         } else if (flag.equalsIgnoreCase("enableBuffering")){	
         		defaults.setProperty("enableBuffering", "true");          	
         } else if (flag.equalsIgnoreCase("skipIISCustomErrors")){	
           		defaults.setProperty("skipIISCustomErrors", "true");          	
         } else if (flag.equalsIgnoreCase("allowedIPList")){
      		if( i < args.length)
      			defaults.setProperty("allowedIPList", args[i++]);       	
         } else if (flag.equalsIgnoreCase("isWebServiceON")){
        		if( i < args.length)
        			defaults.setProperty("isWebServiceON", args[i++]); 
         } else {
            // An unknown flag is read as a group of single letters, so "-vr" sets debug and
            // remove. Any letter other than v, r or u prints the usage and exits.
            for (int j = 0; j < flag.length(); j++) {// check for multiple
                                                     // flags
               switch (flag.charAt(j)) {
               case 'v': // verbose
                  defaults.setProperty("debug", "true");
                  break;
               case 'r': // remove
                  defaults.setProperty("remove", "true");
                  break;
               case 'u': // uninstall
                  defaults.setProperty("uninstall", "true");
                  break;
               default:
                  usage();
               }
            }
         }
      }
      if (i < args.length) // extra args
         usage();

      if (defaults.getProperty("ws").equalsIgnoreCase("apache")
            && defaults.getProperty("vhost").length() == 0) {
         // For ws "apache" in any case, an empty vhost becomes "All" so the vhost check in
         // parseArgs passes.
         defaults.setProperty("vhost", "All");
      }
      if (terminal.length() == 0)
         terminal = args.length > 0 ? INTERFACE_CMDLINE : INTERFACE_GUI;
      // The logger is created only after parsing the flags, so errors during flag parsing are
      // printed straight to stderr.
      CIUtil.createLogger(terminal.equals(INTERFACE_CMDLINE) || Trace.ci,
            getInfo());
      StringBuffer cmdLine = new StringBuffer();
      for (int j = 0; j < args.length; j++)
         cmdLine.append(args[j] + " ");

      try {
         if (terminal.equals(INTERFACE_GUI))
            ConfigFrame.run();
         else {
            if (propertyFile.length() > 0) {
               ci = new ConnectorInstaller(defaults, propertyFile);
            } else
               ci = new ConnectorInstaller(defaults);
            // The command line is logged only after construction, because parseArgs is what turns
            // the debug setting on.
            CIUtil.logDebug("command line: " + cmdLine);
            ci.doIt();
            CIUtil.exit(NORMAL_EXIT);
         }
      } catch (Exception ex) {
         int exitCode = FATAL_ERROR_EXIT;
         // An authentication failure is replaced by a localized message and keeps exit code 1.
         // Server-missing and unsupported-version errors get their own codes.
         if (ex instanceof AuthenticationException)
            ex = new ConnectorInstallerException(RB.getString(
                  ConnectorInstaller.class, "CIError.Authentication"));
         else if (ex instanceof NoServerException)
        	  exitCode = NO_SERVER_ERROR_EXIT;
         else if (ex instanceof WSVersionNotSupportedException)
        	  exitCode = BAD_WS_VERSION_EXIT;
         CIUtil.logError(ex.getLocalizedMessage() != null ? ex
               .getLocalizedMessage() : ex.toString(), ex);
         CIUtil.exit(exitCode);
      }
   }

   /**
    * Print error message and exit
    * @param msgKey Resource bundle key
    * @param extra Extra text inserted into error
    */
   private static void printErrorAndExit(String msgKey, String extra) {
      // Uses System.exit and not CIUtil.exit, because it runs during flag parsing, before the
      // logger exists.
      System.err.println(RB.getString(ConnectorInstaller.class, msgKey, extra));
      System.exit(FATAL_ERROR_EXIT);
   }

   /**
    * Print usage and exit
    */
   private static void usage() {
      boolean done = false;
      int argStringNum = 1;
      String key = "CI.Usage";
      // Prints the numbered keys "CI.Usage1", "CI.Usage2" and so on, each formatted with the jar
      // filename, until a key is missing and MissingResourceException ends the loop. It always
      // exits with FATAL_ERROR_EXIT.
      while (!done) {
         try {
            System.out.println(RB.getString(ConnectorInstaller.class, key
                  + argStringNum, CIUtil.getJarFilename()));
         } catch (MissingResourceException ex) {
            done = true;
         }
         argStringNum++;
      }
      System.exit(FATAL_ERROR_EXIT);
   }

   /**
    * Returns default property values for command line arguments
    * 
    * @return Property settings
    */
   static Properties getDefaults() {
      // Every key that parseArgs reads with length() or isEmpty() is given a non-null value here.
      // "restart" defaults to true, so the web server is restarted unless "-norestart" is given.
      Properties defaults = new Properties();
      defaults.setProperty("ws", "");
      defaults.setProperty("dir", "");
      defaults.setProperty("site", "");
      defaults.setProperty("host", "localhost");
      defaults.setProperty("cluster", "");
      defaults.setProperty("service", "");
      defaults.setProperty("bin", "");
      defaults.setProperty("script", "");
      defaults.setProperty("vhost", "");
      defaults.setProperty("verbose", "false");
      defaults.setProperty("restart", "true");
      defaults.setProperty("coldfusion", "true");
      defaults.setProperty("instance", ""); 
      defaults.setProperty("debug", "false");
      defaults.setProperty("remove", "false");
      defaults.setProperty("list", "false");
      defaults.setProperty("uninstall", "false");
      defaults.setProperty("upgrade", "false");
      return defaults;
   }
}
