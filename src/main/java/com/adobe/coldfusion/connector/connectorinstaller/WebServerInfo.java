package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This class stores all configuration details obtained from different classes.
 * This is also used during  the installation process and is passed to other classes.
 **/

public final class WebServerInfo
{

    //cluster/J2EE support
    private String hostname;

    private String clustername;
    private String instancename;

    /**
     * Derived from the installation layout: this is the name of the directory two levels above the
     * jar directory. For a jar directory of <root>/cfusion/wsconfig the value is "cfusion".
     */
    private static String runnningInstanceName =
        new File(CIUtil.getJarDir()).getParentFile().getParentFile().getName();

    private Map clusterMap;

    private String port;

    /**
     * Get value of java property 'os.arch'.
     **/
    private static String osArch = System.getProperty("os.arch");

    /**
     * Get value of java property 'os.name'.
     **/
    private static String osName = System.getProperty("os.name");

    /**
     * Get value of java property 'os.version'.
     **/
    private static String osVersion = System.getProperty("os.version");

    /**
     * Store detcted platform
     */
    private static String platform = CIConstants.UNKNOWN_VALUE;

    /**
     * Whether information should be refreshed.
     */
    private boolean refresh;

    /**
     * Stores web server specified, either IIS, Apache or Nginx.
     */
    private String webServer;

    /**
     * Stores web server config directory or IIS site
     */
    private String webServerDir;

    /**
     * Web Server specific java web folder
     */
    private File appServerWebServerDir;

    /**
     * Whether connector is apache alloc binary
     */
    private boolean isApialloc;

    private boolean isColdFusion = true;

    private boolean useIISFilter;

    /**
     * Whether to filter prefix mappings or all mappings
     */
    private boolean isFilterPrefix;

    /**
     * Vector array of prefix mappings
     */
    private Vector defaultCfmxMapVector = new Vector();
    private Vector defaultBlockedURLs = new Vector();
    private Vector defaultRestrictionURLs = new Vector();


    /**
     * Apxs option was used?
     */
    private boolean isApacheApxs;

    /**
     * Flag if Apache will be installed as NT service
     */
    private boolean isWS32;

    /**
     * Name of Apache service on NT
     */
    private String apacheNTServiceName;

    /**
     * Apache control script path
     */
    private String apacheScriptPath;

    /**
     * Apache binary file path
     */
    private String apacheBinPath;

    /**
     * Nginx binary file path
     */
    private String nginxBinPath;

    /**
     * Force extract resources from jar?
     */
    private boolean isForcedExtract;

    /**
     * Whether connector is to be installed with verbose logging enabled
     */
    private boolean isVerboseEnable;

    /**
     *  update worker_file interval in web servers when any instance's cluster is uodated
     */
    private int workerFileReloadInterval = 60;
    
    /**
     * Whether connector is to be installed with buffering enabled
     */

    private boolean setEnableBuffer;


    private int reuseConnections = 250;
    private int connectionTimeout = 60;
    private int connectionPoolSize = 500;

    private int highReuseConnections = 400;
    private int highConnectionTimeout = 60;
    private int highConnectionPoolSize = 800;


    private int mediumReuseConnections = 250;
    private int mediumConnectionTimeout = 60;
    private int mediumConnectionPoolSize = 500;


    private int lowReuseConnections = 150;
    private int lowConnectionTimeout = 60;
    private int lowConnectionPoolSize = 300;

    private String websiteLoad = "Medium";

    /* Default heartbeat interval */
    private int heartBeatInterval =30;

    private int heartbeatLimit = 90;
    /**
     *  this is used for customErrors skip settings
     */

    private boolean setSkipCustomErros;

    /**
     * Whether the web service is on
     */

    private boolean isWebServiceON = true;

    /**
     * Whether Windows components for IIS were installed/previously installed
     */
    private boolean isWindowsComponentsInstalled;

    /**
     * Path of cfscripts
     */
    private String cfscripts_path;

    private String apacheVirtualHost;


    /**
     * 
     * The IP Addresses which are allowed access
     */
    private String allowedIPs;

    /**
     *
     * Requested connector bitness, e.g. bitness32 or bitness64
     */
    private String bitnessValue;

    // Detect the platform from os.arch and os.name
    static
    {
        // The static initializer runs once per class load. platform starts as UNKNOWN_VALUE, so
        // this guard always passes here. Combinations not matched below leave platform as
        // UNKNOWN_VALUE, and getSupportedWebServers then returns an empty list.
        if (platform.equalsIgnoreCase(CIConstants.UNKNOWN_VALUE))
        {
            // The "64" test is made before the "86" test because amd64 and x86_64 contain both
            // substrings. For example, "x86_64" must map to a 64-bit platform, not to the 32-bit
            // one.
            if (osArch.indexOf("64") != -1)
            {
                // A backslash file separator is used as the Windows test, so any Windows name maps
                // to intel-win64 without comparing os.name.
                if (File.separatorChar == '\\')
                    platform = "intel-win64";
                else if (osName.equalsIgnoreCase("Linux"))
                    platform = "intel-linux64";
                else if (osName.equalsIgnoreCase("Mac OS X"))
                    platform = "intel-macosx64";
            }
            else if (osArch.indexOf("86") != -1)
            {
                if (File.separatorChar == '\\')
                    platform = "intel-win";
                else if (osName.equalsIgnoreCase("Linux"))
                    platform = "intel-linux";
                else if (osName.equalsIgnoreCase("Mac OS X"))
                    platform = "intel-macosx";
            }
            else if (osArch.equals("sparc"))
            {
                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS"))
                    platform = "sparc-solaris";
            }
            else if (osArch.equals("sparcv9"))
            {
                if (osName.equalsIgnoreCase("Solaris") || osName.equalsIgnoreCase("SunOS"))
                    platform = "sparc-solaris64";
            }
            else if (osArch.toUpperCase().startsWith("PA-RISC") || osArch.toUpperCase().startsWith("PA_RISC"))
            {
                if (osName.equalsIgnoreCase("HP-UX"))
                    platform = "pa_risc-hpux";
            }
            else if (osArch.equals("alpha"))
            {
                platform = "alpha-osf1";
            }
            else if (osName.equalsIgnoreCase("aix"))
            {
                platform = "ppc-aix";
            }
            else if (osName.equalsIgnoreCase("Mac OS X"))
            {
                platform = "ppc-macosx";
            }
        }

        // Tracing happens only when the ci trace flag is already set at the moment the class is
        // loaded.
        if (Trace.ci)
        {
            Trace.trace("os.name: " + osName);
            Trace.trace("os.version: " + osVersion);
            Trace.trace("os.arch: " + osArch);
            Trace.trace("platform: " + platform);
        }
    }

    /**
     * Default constructor
     */
    public WebServerInfo()
    {
        this.webServer = CIConstants.UNKNOWN_VALUE;
        this.webServerDir = CIConstants.UNKNOWN_VALUE;
        this.useIISFilter = true;
        this.isFilterPrefix = true;


        this.defaultCfmxMapVector.add("/cfformgateway/*");

        this.defaultCfmxMapVector.add("/CFFormGateway/*");

        this.defaultCfmxMapVector.add("/flex2gateway/*");

        this.defaultCfmxMapVector.add("/flex2gateway");

        this.defaultCfmxMapVector.add("/cffileservlet/*");

        this.defaultCfmxMapVector.add("/CFFileServlet/*");

        this.defaultCfmxMapVector.add("/cfform-internal/*");

        this.defaultCfmxMapVector.add("/flashservices/gateway/*");

        this.defaultCfmxMapVector.add("/flex-internal/*");

        this.defaultCfmxMapVector.add("/rest/*");

        this.defaultCfmxMapVector.add("/restapps/*");
        
        this.defaultCfmxMapVector.add("/mcs/*");

	    this.defaultCfmxMapVector.add("/mcs");

        // The connector heartbeat URL must stay mapped. Without it, heartbeat requests would not
        // reach the application server.
        this.defaultCfmxMapVector.add("/__cf_connector_heartbeat__");

        this.defaultCfmxMapVector.add("/cfapiresources/*");

        this.defaultCfmxMapVector.add("/*.mxml");

        this.defaultCfmxMapVector.add("/*.as");

        this.defaultCfmxMapVector.add("/*.cfm");

        this.defaultCfmxMapVector.add("/*.CFM");

        this.defaultCfmxMapVector.add("/*.Cfm");

        this.defaultCfmxMapVector.add("/*.cfm/*");

        this.defaultCfmxMapVector.add("/*.CFM/*");

        this.defaultCfmxMapVector.add("/*.Cfm/*");

        this.defaultCfmxMapVector.add("/*.swc");

        this.defaultCfmxMapVector.add("/*.cfml");

        this.defaultCfmxMapVector.add("/*.CFML");

        this.defaultCfmxMapVector.add("/*.Cfml");

        this.defaultCfmxMapVector.add("/*.cfml/*");

        this.defaultCfmxMapVector.add("/*.CFML/*");

        this.defaultCfmxMapVector.add("/*.Cfml/*");

        this.defaultCfmxMapVector.add("/*.cfc");

        this.defaultCfmxMapVector.add("/*.CFC");

        this.defaultCfmxMapVector.add("/*.Cfc");

        this.defaultCfmxMapVector.add("/*.cfc/*");

        this.defaultCfmxMapVector.add("/*.CFC/*");

        this.defaultCfmxMapVector.add("/*.Cfc/*");

        this.defaultCfmxMapVector.add("/*.cfr");

        this.defaultCfmxMapVector.add("/*.CFR");

        this.defaultCfmxMapVector.add("/*.Cfr");
        //cfswf handler
        this.defaultCfmxMapVector.add("/*.cfswf");

        this.defaultCfmxMapVector.add("/*.CFSWF");

        this.defaultCfmxMapVector.add("/*.Cfswf");
        //sws handler, server side actionscript

        this.defaultCfmxMapVector.add("/*.sws");

        //*.jsp mapping in the connector
        this.defaultCfmxMapVector.add("/*.jsp");

        //*.hbmxml mapping in the connector
        this.defaultCfmxMapVector.add("/*.hbmxml");

        //CFIDE* blocked
        this.defaultBlockedURLs.add("/CFIDE*");

        //CFIDE main folder template restricted
        this.defaultRestrictionURLs.add("*/CFIDE/main/ide.cfm");

        this.defaultRestrictionURLs.add("*/CFIDE/adminapi/*");

        this.defaultRestrictionURLs.add("*/CFIDE/administrator/*");

        this.defaultRestrictionURLs.add("*/CFIDE/componentutils/*");

        this.defaultRestrictionURLs.add("*/CFIDE/wizards/*");

        this.defaultRestrictionURLs.add("*/CFIDE/ServerManager/*");

        this.isApacheApxs = false;
        this.apacheBinPath = "" ;
        this.apacheScriptPath = "";
        this.apacheNTServiceName =  "";
        this.nginxBinPath = "";
        this.apacheVirtualHost = "";
        this.isColdFusion = true;
        this.isForcedExtract = false;

        //cluster support
        this.hostname = "";
        // Uses the same two-levels-up derivation as runnningInstanceName, so a new instance
        // defaults to the instance the installer runs from until setInstancename supplies a
        // non-blank name.
        this.instancename = new File(CIUtil.getJarDir()).getParentFile().getParentFile().getName();
        this.clustername = "";
        this.port ="80";
        this.cfscripts_path="";
        refresh = false;

        this.isVerboseEnable = false;
        this.setEnableBuffer = true;
        this.setSkipCustomErros = false; //by default skip customErrors is false
        this.bitnessValue="";
        // "*" is the default value for the allowed address list.
        this.allowedIPs="*";

        Properties props = new Properties();
        InputStream is = null;
        try {
            // The jar location is resolved through the protection domain so config.properties is
            // looked up beside wsconfig.jar itself, not relative to the working directory. When
            // the class is loaded from any other jar or directory, no file is read and every tier
            // keeps its compiled-in default.
            String jarPath = getClass().getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            if (jarPath.endsWith("wsconfig.jar")) {
                File jarFile = new File(jarPath);
                String propertiesFilePath = jarFile.getParent() + File.separator + "config.properties";
                is = new FileInputStream(propertiesFilePath);
                props.load(is);
            } 
        } catch (Exception ex) {
            // A missing or unreadable config.properties is only reported on stderr. Construction
            // continues with an empty Properties object, so the installer still runs with the
            // defaults.
            System.err.println("Error occured: " + ex.getMessage());
        } finally {
            // The stream is closed on every path, including after a failed load. Errors raised
            // while closing are ignored so they cannot hide the load error or stop construction.
            try {
                if(is != null) is.close();
            } catch (Exception e) {}
        }
        // Each tier value falls back to its field default when the key is absent or not a valid
        // integer. For example, "iis.connectionpool.high=abc" leaves the high pool size at 800.
        // Values that do parse are taken as they are, with no range check, so 0 or a negative
        // number is accepted.
        this.highConnectionPoolSize = convertToInteger(props.getProperty("iis.connectionpool.high", highConnectionPoolSize + ""), highConnectionPoolSize);
        this.highConnectionTimeout = convertToInteger(props.getProperty("iis.connectionpooltimeout.high", highConnectionTimeout + ""), highConnectionTimeout);
        this.highReuseConnections = convertToInteger(props.getProperty("iis.maxreuse.high", highReuseConnections + ""), highReuseConnections);
        this.mediumConnectionPoolSize = convertToInteger(props.getProperty("iis.connectionpool.medium", mediumConnectionPoolSize + ""), mediumConnectionPoolSize);
        this.mediumConnectionTimeout = convertToInteger(props.getProperty("iis.connectionpooltimeout.medium", mediumConnectionTimeout + ""), mediumConnectionTimeout);
        this.mediumReuseConnections = convertToInteger(props.getProperty("iis.maxreuse.medium", mediumReuseConnections + ""), mediumReuseConnections);
        this.lowConnectionPoolSize = convertToInteger(props.getProperty("iis.connectionpool.low", lowConnectionPoolSize + ""), lowConnectionPoolSize);
        this.lowConnectionTimeout = convertToInteger(props.getProperty("iis.connectionpooltimeout.low", lowConnectionTimeout + ""), lowConnectionTimeout);
        this.lowReuseConnections = convertToInteger(props.getProperty("iis.maxreuse.low", lowReuseConnections + ""), lowReuseConnections);
    }

    /**
     * Returns defaultVal for any text Integer.parseInt rejects, such as empty, " 5" with a space,
     * or a value above Integer.MAX_VALUE. Only NumberFormatException is caught, which is also what
     * parseInt throws for null.
     */
    private int convertToInteger(String str, int defaultVal) {
        int i = defaultVal;
        try {
            i = Integer.parseInt(str);
        } catch (NumberFormatException e) {}
        return i;
    }

    /**
     * Constructor
     *
     * @param webServer The web server name
     * @param webServerDir The web server configuration file/directory
     *
     * @exception  ConnectorInstallerException
     **/
    public WebServerInfo (String webServer, String webServerDir)
        throws ConnectorInstallerException
    {
        this();
        setWebServer(webServer);
        if (webServerDir != null)
            setWebServerDirectory(webServerDir);
    }


    /**
     * Returns the default extension mappings as a String delimited by "," char
     *
     * @return  String
     **/
    public String getAllMappings()
    {
        // These are the suffixes without path wildcards, joined as
        // ".cfm,.cfml,.cfc,.cfr,.cfswf,.hbmxml". A new list is built on each call.
        Vector allMapping = new Vector();
        allMapping.add(".cfm");
        allMapping.add(".cfml");
        allMapping.add(".cfc");
        allMapping.add(".cfr");
        allMapping.add(".cfswf");
        allMapping.add(".hbmxml");
        return vectorToString(allMapping, ",");
    }


    /**
     * get the blocked urls
     *
     * @return  Vector array of blocked urls
     **/
    public Vector getDefaultBlockedURLs()
    {
        return this.defaultBlockedURLs;
    }

    /**
     * Get restricted url list
     *
     * @return Vector array of url restrictions
     */
    public Vector getDefaultURLRestriction()
    {
        return this.defaultRestrictionURLs;
    }

    /**
     * prints all the configuration details
     *
     * @param bShowAll  Boolean value
     **/
    public void dump(boolean bShowAll)
    {
        if (Trace.ci)
        {

            Trace.trace("web server: " + getWebServer());

            Trace.trace("web server directory: " + getWebServerDir());

            // The extra details are printed only when bShowAll is true, and the Apache and Nginx
            // paths only on non-Windows systems.
            if (bShowAll)
            {
                Trace.trace("apialloc: " + isApialloc);

                Trace.trace("force resource extract from jar: " + isForcedExtract());

                if (webServer.equals("IIS"))
                {
                    Trace.trace("use ISAPI filter: " + getUseIISFilter());
                }
                else
                    if (webServer.equals("Apache"))
                    {
                        if (File.separatorChar != '\\')
                        {
                            Trace.trace("Apache binary: " + getApacheBinPath());
                            Trace.trace("Apache control script: " + getApacheScriptPath());
                            Trace.trace("Apache apxs: " + getApacheApxs());
                        }
                    }
                    else
                        if (webServer.equals("Nginx"))
                        {
                            if (File.separatorChar != '\\')
                            {
                                Trace.trace("Nginx binary: " + getNginxBinPath());
                            }
                        }
            }
        }
    }

    /**
     * whether operating system is windows or other
     **/
    public boolean isWindows()
    {
        // Any os.name starting with "Windows " counts as Windows except names starting "Windows
        // 9", so the Windows 9x family is excluded.
        if (osName.equals("Windows NT") || osName.equals("Windows 2000")
            || osName.equals("Windows XP"))
            return true;
        else if (osName.startsWith("Windows ")
                 && !osName.startsWith("Windows 9"))
            return true;
        else
            return false;
    }

    /**
     * Whether to fetch information when using CFManager
     */
    public boolean isRefresh()
    {
        return refresh;
    }

    public void setRefresh(boolean arg)
    {
        refresh = arg;
    }

    public String getHostName()
    {

        return hostname;
    }


    public String getInstancename()
    {
        return instancename;
    }

    /**
     * A blank name keeps the instance name already set. Surrounding quotes are removed from a
     * non-blank name before it is stored.
     */
    public void setInstancename(String name)
    {
        String instancestr = name.trim();
        if(instancestr.equals(""))
        {
            instancestr = this.runnningInstanceName;
            return;
        }
        this.instancename = CIUtil.unquotePath(instancestr);
    }

    public String getClustername()
    {
        return clustername;
    }

    /**
     * A blank cluster name leaves the previous value, which starts as "", unchanged.
     */
    public void setClustername(String name)
    {
        String clusterstr = name.trim();
        if (clusterstr.length() == 0)
            return;
        this.clustername = CIUtil.unquotePath(clusterstr);
    }

    public Map getClusterMap()
    {
        return this.clusterMap;
    }

    public void setClusterMap(Map inClusterMap)
    {
        this.clusterMap = inClusterMap;
    }

    public String getCfscriptsPath()
    {
        return cfscripts_path;
    }

    public void setCfscriptsPath(String arg)
    {
        cfscripts_path = arg;
    }



    public void setHostname(String name)
    {
        this.hostname = name;
    }

    /**
     * @return Returns the osName.
     */
    public String getOSName()
    {
        return osName;
    }

    /**
     * @return Returns the osVersion.
     */
    public String getOSVersion()
    {
        return osVersion;
    }

    /**
     * @return Returns the detected platform.
     */
    public String getPlatform()
    {
        return platform;
    }

    /**
     * @return Returns the Instance name where connector is running.
     */
    public String getRunningInstanceName()
    {
        return runnningInstanceName;
    }

    /**
     * @return Returns the webServer.
     */
    public String getWebServer()
    {
        return webServer;
    }

    /**
     * @return Returns the webServerDir.
     */
    public String getWebServerDir()
    {
        return webServerDir;
    }

    /**
     * @return Returns the allowedIPs.
     */
    public String getAllowedIPs()
    {
        return allowedIPs;
    }

    /**
     * @param allowedIPs the comma separated IP addresses.
     */
    public void setAllowedIPs(String allowedIPs)
    {
        this.allowedIPs = allowedIPs;
    }

    /**
     * @return Returns the bitnessValue.
     */
    public String getBitnessValue()
    {
        return bitnessValue;
    }

    /**
     * @param bitnessValue the requested bitness.
     */
    public void setBitnessValue(String bitnessValue)
    {
        this.bitnessValue = bitnessValue;
    }

    /**
     * Formats path of webserver config for display
     *
     * @return  String
     **/
    public String formatWebServerDir()
    {
        String text;

        try
        {
            if (getWebServer().equals("IIS"))
            {
                text = getWebServerDir();

                if (!text.equals(RB.getString(this, "CI.IISAllIndividulyGuiTag")))
                {
                    text = CIUtil.quotePath(IISWebSites.getSiteName(getWebServerDir(), false));
                }

            }
            else
            {
                text = CIUtil.quotePath(new File(getWebServerDir())
                                             .getCanonicalPath());
            }

        }
        catch (Exception e)
        {
            text = CIConstants.UNKNOWN_VALUE;
        }

        return text;
    }

    /**
     * Web Server specific java web app folder
     *
     * @return java.lang.File object
     **/
    public File getAppServerWebServerDir()
    {
        return this.appServerWebServerDir;
    }

    /**
     * Detects all default cf mappings
     *
     * @return  Vector
     **/
    public Vector getDefaultCFMappings()
    {
        return this.defaultCfmxMapVector;
    }

    /**
     * The returned strings are display names, not type codes, so callers must compare them with
     * getWebServerDisplay output. IIS is offered only when os.name also passes isWindows. An
     * unknown platform yields an empty Vector.
     */
    public Vector getSupportedWebServers()
    {
        Vector servers = new Vector();

        if (platform.equals("intel-win") || platform.equals("intel-win64"))
        {
            if (isWindows())
            {
                servers.addElement("Internet Information Server (IIS)");
                servers.addElement("Apache");
            }

        }
        else if (platform.equals("intel-linux") || platform.equals("intel-linux64"))
        {
            servers.addElement("Apache");
            servers.addElement("Nginx");
        }
        else if (platform.equals("sparc-solaris"))
        {
            servers.addElement("Apache");
        }
        else if (platform.equals("sparc-solaris64"))
        {
            servers.addElement("Apache");
            servers.addElement("Nginx");
        }
        else if (platform.equals("pa_risc-hpux"))
        {
            servers.addElement("Apache");
        }
        else if (platform.equals("alpha-osf1"))
        {
            servers.addElement("Apache");
        }
        else if (platform.equals("ppc-aix"))
        {
            servers.addElement("Apache");
        }
        else if (platform.equals("ppc-macosx"))
        {
            servers.addElement("Apache");
        }
        else if (platform.equals("intel-macosx") || platform.equals("intel-macosx64")) {
            servers.addElement("Apache");
        }

        return servers;
    }

    /**
     * Converts the type code to its display name before the lookup. An unrecognised type becomes
     * UNKNOWN_VALUE, which is never in the supported list, so the result is false.
     */
    public boolean isSupportedWebServer(String webServerType)
    {
        String webServerDisplayName = getWebServerDisplay(webServerType);
        return getSupportedWebServers().contains(webServerDisplayName);
    }

    /**
     * Converts web server type to web server string
     *
     * @param  name String
     *
     * @return  String
     **/
    public String getWebServerDisplay(String name)
    {
        // Matching is case-insensitive here. getSelectedWebServer, which performs the reverse
        // mapping, compares exactly.
        if (name.equalsIgnoreCase("IIS"))
        {
            return "Internet Information Server (IIS)";
        }
        else if (name.equalsIgnoreCase("Apache"))
        {
            return "Apache";
        }
        else if (name.equalsIgnoreCase("SunJWS"))
        {
            return "sunJWS";
        }
        else if (name.equalsIgnoreCase("Nginx"))
        {
            return "Nginx";
        }
        else
        {
            return CIConstants.UNKNOWN_VALUE;
        }
    }

    /**
     * Converts web server type to web server string
     *
     * @return  String
     **/
    public String getWebServerDisplay()
    {
        return getWebServerDisplay(getWebServer());
    }

    /**
     * The reverse of getWebServerDisplay. The argument must equal a display name exactly; a null
     * argument throws NullPointerException.
     */
    public String getSelectedWebServer(Object selectedWebServer)
    {
        {
            if (selectedWebServer.equals("Internet Information Server (IIS)"))
            {
                return "IIS";
            }
            else if (selectedWebServer.equals("Apache"))
            {
                return "Apache";
            }
            else if (selectedWebServer.equals("sunJWS"))
            {
                return "SunJWS";
            }
            else if (selectedWebServer.equals("Nginx"))
            {
                return "Nginx";
            }
            else
            {
                return CIConstants.UNKNOWN_VALUE;
            }
        }
    }

    /**
     * Sets the web server to be configured
     *
     * @param webServer  The web server supported Apache, IIS and Nginx
     *
     * @exception  ConnectorInstallerException  Webserver is not supported and others
     **/
    public void setWebServer(String webServer)
        throws ConnectorInstallerException
    {
        // An empty name is rejected first; a null name throws NullPointerException when its length
        // is read.
        if (webServer.length() == 0)
            throw new ConnectorInstallerException
                (RB.getString(this, "ConnectorInstaller.NoWS"));


        // The name is normalised to one canonical spelling, so later code can compare with equals.
        // Names other than IIS, Apache and Nginx are rejected even though a display name exists
        // for SunJWS.
        if ("IIS".equalsIgnoreCase(webServer))
        {
            this.webServer = "IIS";
        }
        else if ("Apache".equalsIgnoreCase(webServer))
        {
            this.webServer = "Apache";
        }
        else if ("Nginx".equalsIgnoreCase(webServer))
        {
            this.webServer = "Nginx";
        }
        else if (webServer.length() == 0)
            throw new ConnectorInstallerException(
                                                  RB.getString(this, "ConnectorInstaller.NoWS"));
        else {
            throw new ConnectorInstallerException(
                                                  RB.getString(this, "ConnectorInstaller.WSNotSupported",
                                                               webServer));
        }

        // Checked after assignment, so the field already holds the new value when the exception is
        // thrown for an OS that does not offer this server.
        if (!isSupportedWebServer(webServer))  {
            throw new ConnectorInstallerException(
                    RB.getString(this, "ConnectorInstaller.WSNotSupportedOnOS", webServer, osName));
        }

    }

    /**
     * Sets the web server configuration directory
     *
     * @param webServerDir  Path of webserver config directory
     *
     * @exception  ConnectorInstallerException
     **/
    public void setWebServerDirectory(String webServerDir)
        throws ConnectorInstallerException
    {
        if ((webServerDir != null) && (webServerDir.length() != 0))
        {
            // One pair of surrounding quotes is removed. A value that is only "" or a single quote
            // character is kept as it is.
            if (webServerDir.startsWith("\"") && webServerDir.endsWith("\"") && webServerDir.length() > 2)
                webServerDir = webServerDir.substring(1, webServerDir.length() - 1);

            // For IIS the value names a site, not a directory. A metabase key is stored when the
            // lookup succeeds; otherwise the value is accepted as a site name. If getSiteName also
            // throws, that exception propagates and the field is left unchanged.
            if (webServer.equals("IIS"))
            {
                if(webServerDir.equals(RB.getString(this,"CI.IISAllIndividulyGuiTag"))){
                    this.webServerDir = webServerDir;
                    return;
                }

                try
                {
                    //check if default or non default
                    this.webServerDir = IISWebSites.getSiteMetabaseKey(webServerDir);
                    return;
                }
                catch (ConnectorInstallerException e)
                {
                    //check by site name
                    IISWebSites.getSiteName(webServerDir, false);

                    this.webServerDir = webServerDir;
                    return;
                }
            }
            else
            {
                // On Windows, any embedded quote characters are turned into backslashes before the
                // directory check.
                if (File.separatorChar == '\\')
                {
                    if (webServerDir.indexOf(34) != -1)
                        webServerDir = webServerDir.replace('"', '\\');
                }

                File wsPath = new File(webServerDir);

                // Only an existing directory is accepted; a file path or a missing path throws
                // DirNotFound, and the field is left unchanged.
                if (wsPath.isDirectory()) {
                    this.webServerDir = FileUtils.getPath(wsPath);
                    return;
                }
                else {
                    throw new ConnectorInstallerException(
                                                  RB.getString(this, "ConnectorInstaller.DirNotFound", webServerDir));
                }
            }
        }
        else
        {
            // Null and empty values get a different message depending on the server, because IIS
            // expects a site rather than a directory.
            if (this.webServer.equalsIgnoreCase("IIS")) {
                throw new ConnectorInstallerException(
                    RB.getString(this, "ConnectorInstaller.NoIISWebSite"));
            }
            else {
                throw new ConnectorInstallerException(
                    RB.getString(this, "ConnectorInstaller.NoConfigDir"));
            }
        }

    }

    /**
     * Sets web server specific java web folder
     *
     * @param serverDir  java.lang.File object
     **/
    public void setAppServerWebServerDir(File serverDir)
    {
        this.appServerWebServerDir = serverDir;
    }

    /**
     * Gets CD resources path
     *
     * @return  Resource path
     *
     * @exception  Exception
     **/
    String getResourcePath()
        throws Exception
    {
        return getResourcePath(webServer);
    }

    /**
     * Gets CD resources path
     *
     * @param resource  Server type
     *
     * @return   Resource path
     *
     * @exception  Exception
     **/
    String getResourcePath(String resource)
        throws Exception
    {
        String ws = CIConstants.UNKNOWN_VALUE;

        if ("IIS".equals(webServer)) {
            ws = "isapi";
        }
        else if ("Apache".equals(webServer)) {
            ws = "apache";
        }
        else if ("SunJWS".equals(webServer)) {
            ws = "nsapi";
        }
        else if ("Nginx".equals(webServer)) {
            ws = "nginx";
        }

        // With a 32-bit request on a 64-bit host, the 32-bit platform's prebuilt folder is used.
        // For example, IIS with bitness32 on intel-win64 resolves to
        // "connectors/isapi/intel-win/prebuilt/". On macOS a 64-bit request keeps the 64-bit
        // folder.
        if(this.bitnessValue.equals("bitness32") && this.platform.equals("intel-win64"))
       	return "connectors/" + ws + "/intel-win/prebuilt/" ;
        if(this.bitnessValue.equals("bitness32") && this.platform.equals("intel-linux64"))
        return "connectors/" + ws + "/intel-linux/prebuilt/" ;
        if(this.bitnessValue.equals("bitness64") && this.platform.equals("intel-macosx64"))
        return "connectors/" + ws + "/intel-macosx64/prebuilt/" ;
        if(this.bitnessValue.equals("bitness32") && this.platform.equals("sparc-solaris64"))
        return "connectors/" + ws + "/sparc-solaris/prebuilt/" ;
        //Choose between the processor specific binaries.
        //Trigger the below piece of code only if we are sure that its 64 bit platform.
        //Using system environment variable PROCESSOR_ARCHITECTURE to identify the processor & system architecture
        //that is intended.

        if (this.platform.equals("intel-win64") &&
        (System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("amd64")) &&
        (ws.equals("isapi"))
            )
        {
            //Point it to the new "amd64" folder under prebuilt directory
            return ("connectors/" + ws + "/" + this.platform + "/prebuilt/amd64/" );
        }
        if (this.platform.equals("intel-win64") &&
                (System.getenv("PROCESSOR_ARCHITECTURE").toLowerCase().equals("ia64")) &&
                (ws.equals("isapi"))
                    )
        {
                    //Point it to the new "ia64" folder under prebuilt directory
                    return ("connectors/" + ws + "/" + this.platform + "/prebuilt/ia64/" );
        }
        // The default folder is connectors/<module>/<platform>/prebuilt/. When no module matched,
        // the module segment is UNKNOWN_VALUE.
        return "connectors/" + ws + "/" + this.platform + "/prebuilt/";

    }

    /**
     * Sets if connector is apache alloc
     *
     * @param isApialloc  Boolean
     **/
    public void setApialloc(boolean isApialloc)
    {
        this.isApialloc = isApialloc;
    }

    /**
     * getter for the isapialloc option
     * @return apialloc binary not
     */
    public boolean getApialloc()
    {

        return this.isApialloc;
    }

    /**
     * Sets if apxs is used
     *
     * @param isApacheApxs  Boolean
     **/
    public void setApacheApxs(boolean isApacheApxs)
    {
        // The apxs option is recorded only on systems with a '/' separator. On Windows the flag
        // stays false.
        if (File.separatorChar == '/')
            this.isApacheApxs = isApacheApxs;
    }

    /**
     * getter for apache apsx option
     * @return apxs true/false
     */
    public boolean getApacheApxs()
    {
        return this.isApacheApxs;
    }

    /**
     * Sets the Apache service name
     *
     * @param apacheNTServiceName  String
     *
     * @exception  ConnectorInstallerException
     **/
    public void setApacheNTServiceName(String apacheNTServiceName)
        throws ConnectorInstallerException
    {
        // The service name applies only on Windows. Elsewhere the call is a no-op and does not
        // validate its input.
        if (File.separatorChar != '\\')
            return;

        String serviceName = apacheNTServiceName.trim();
        if (serviceName.length() == 0)
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.NoServiceName", serviceName));

        // One pair of surrounding quotes is removed before validation. After that, only letters,
        // digits, '_', '-' and spaces are allowed, so a name that is still quoted, or contains any
        // other character, is rejected.
        if ((serviceName.charAt(0) == '"') && (serviceName.charAt(serviceName.length() - 1) == '"'))
            serviceName = serviceName.substring(1, serviceName.length() - 1);

        char[] charArray = serviceName.toCharArray();

        for (int i = 0; i < charArray.length; i++)
        {
            if (!Character.isLetterOrDigit(charArray[i]) && (charArray[i] !=  '_') && (charArray[i] !=  '-') && (charArray[i] != ' '))
                throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.BadValue", serviceName));
        }

        this.apacheNTServiceName = serviceName;
    }

    /**
     * Gets the apache NT service name
     *
     * @return String
     **/
    public String getApacheNTServiceName()
    {
        return this.apacheNTServiceName;
    }

    /**
     * Sets Apache bin path
     *
     * @param apacheBinPath  Apache binary file path
     *
     * @exception  ConnectorInstallerException
     **/
    public void setApacheBinPath(String apacheBinPath)
        throws ConnectorInstallerException
    {
        // A blank path leaves the previous value, which starts as "", unchanged. A non-blank path
        // must name an existing regular file after its quotes are removed, and a directory is
        // rejected.
        String trimmedPath = apacheBinPath.trim();
        if (trimmedPath.length() == 0)
            return;
        String unquotedApachePath = CIUtil.unquotePath(trimmedPath);
        File file = new File(unquotedApachePath);
        if (!file.isFile())
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound", apacheBinPath));
        this.apacheBinPath = CIUtil.getPath(new File(unquotedApachePath));
    }

    /**
     * Gets apache bin file path
     *
     * @return String
     **/
    public String getApacheBinPath()
    {
        return this.apacheBinPath;
    }

    /**
     * Sets apache control script path
     *
     * @param apacheScriptPath  Apache control script file path
     *
     * @exception  ConnectorInstallerException
     **/
    public void setApacheScriptPath(String apacheScriptPath)
        throws ConnectorInstallerException
    {
        // The control script is used only outside Windows, so on Windows the argument is ignored
        // without any checks.
        if (File.separatorChar == '\\')
            return;

        String trimmedPath = apacheScriptPath.trim();
        if (trimmedPath.length() == 0)
            return;
        String unquotedApachePath = CIUtil.unquotePath(trimmedPath);
        File file = new File(unquotedApachePath);
        if (!file.isFile())
            throw new ConnectorInstallerException(
                RB.getString(this, "ConnectorInstaller.FileNotFound", apacheScriptPath));
        this.apacheScriptPath = CIUtil.getPath(new File(unquotedApachePath));
    }

    /**
     * Gets apache control script file
     *
     * @return String
     **/
    public String getApacheScriptPath()
    {
        return this.apacheScriptPath;
    }

    /**
     * Sets Nginx binary file
     *
     * @param nginxBinPath  Nginx binary file path
     *
     * @exception  ConnectorInstallerException
     **/
    public void setNginxBinPath(String nginxBinPath)
        throws ConnectorInstallerException
    {
        // Same rules as setApacheBinPath: a blank value is ignored, and otherwise the path must
        // name an existing file.
        String trimmedPath = nginxBinPath.trim();
        if (trimmedPath.length() == 0)
            return;
        String unquotedApachePath = CIUtil.unquotePath(trimmedPath);
        File file = new File(unquotedApachePath);
        if (!file.isFile())
            throw new ConnectorInstallerException(
                RB.getString(this, "ConnectorInstaller.FileNotFound", nginxBinPath));
        this.nginxBinPath = CIUtil.getPath(new File(unquotedApachePath));
    }

    /**
     * Gets Nginx binary file
     *
     * @return   String
     **/
    public String getNginxBinPath()
    {
        return this.nginxBinPath;
    }

    /**
     * Sets whether prefix mappings or suffix mappings are filtered by IIS
     *
     * @param isFilterPrefix  Boolean
     **/
    public void setFilterPrefix(boolean isFilterPrefix)
    {
        this.isFilterPrefix = isFilterPrefix;
    }

    /**
     * Returns whether prefix mappings or suffix mappings are filtered by IIS
     *
     * @return Boolean
     **/
    public boolean getFilterPrefix()
    {
        return this.isFilterPrefix;

    }

    /**
     * Sets whether isapi filter should be used or mapped directly using cfmhandler
     *
     * @param useIISFilter  Boolean
     **/
    public void setUseIISFilter(boolean useIISFilter)
    {
        this.useIISFilter = useIISFilter;
    }

    /**
     * Returns whether isapi filter should be used or mapped directly using cfmhandler
     *
     * @return boolean
     **/
    public boolean getUseIISFilter()
    {
        // Outside IIS this always reports false, whatever value was set.
        if (this.webServer.equals("IIS"))
            return this.useIISFilter;
        else
            return false;
    }
    /**
     * Converts a Vector type to a String type
     *
     * @param theVector Vector to convert
     * @param theDelim Delim to place between elements in the vector
     *
     * @return String
     **/
    public String vectorToString(Vector theVector, String theDelim)
    {
        // Produces no leading or trailing delimiter. An empty Vector gives "".
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < theVector.size(); i++)
        {
            if((i)>0)
                sb.append(theDelim);
            sb.append(theVector.elementAt(i));
        }
        return sb.toString();

    }

    /**
     * Returns if connector is to be installed for ColdFusion
     *
     * @return boolean
     **/
    public boolean isColdFusion()
    {
        return isColdFusion;
    }

    public void setWS32(boolean isWS32)
    {
        this.isWS32 = isWS32;
    }

    public boolean isWS32()
    {
        return isWS32;
    }

    /**
     * Whether connector resources are forced to be extracted from jar or its
     * automatic
     *
     * @return     boolean
     **/
    public boolean isForcedExtract()
    {
        // isColdFusion is always true, so this returns true whatever isForcedExtract holds.
        return this.isForcedExtract || isColdFusion();
    }

    public boolean isWindowsComponentsInstalled()
    {
        return isWindowsComponentsInstalled;
    }

    public void setWindowsComponentsInstalled(boolean arg)
    {
        isWindowsComponentsInstalled = arg;
    }

    /**
     * Whether to install connector with Verbose logging enabled
     *
     * @param check  boolean
     */
    public void setVerboseLogging(boolean check)
    {
        this.isVerboseEnable = check;
    }

    /**
     * Whether to install connector with buffering enabled
     *
     * @param check  boolean
     */
     public void setEnableBuffer(boolean check)
     {
         this.setEnableBuffer = check;
     }

    /**
     * Whether to install connector with verbose logging enabled
     * @return boolean
     */
    public boolean isVerboseEnable()
    {
        return this.isVerboseEnable;
    }

    public boolean isBufferEnable()
    {
        return this.setEnableBuffer;
    }

    /**
     * These getters return the active values, which start at the medium tier defaults (250, 60,
     * 500). The high, medium and low tiers are separate fields and are not copied here
     * automatically.
     */
    public int getReuseCount() {
        return this.reuseConnections;
    }
    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }
    public int getConnectionPoolSize() {
        return this.connectionPoolSize;
    }

public void setResueCount(int value)
    {
        this.reuseConnections = value;
    }
 public void setConnectionTimeout(int value)
    {
        this.connectionTimeout = value;
    }
 public void setConnectionPoolSize(int value)
    {
        this.connectionPoolSize = value;
    }




     public int getHighReuseConnections() {
        return this.highReuseConnections;
    }

    public void setHighReuseConnections(int highReuseConnections)
    {
        this.highReuseConnections = highReuseConnections;
    }


    public int getHighConnectionTimeout() {
        return this.highConnectionTimeout;
    }

    public void setHighConnectionTimeout(int highConnectionTimeout)
    {
        this.highConnectionTimeout = highConnectionTimeout;
    }

    public int getHighConnectionPoolSize() {
        return this.highConnectionPoolSize;
    }

    public void setHighConnectionPoolSize(int highConnectionPoolSize)
    {
        this.highConnectionPoolSize = highConnectionPoolSize;
    }


    public int getMediumReuseConnections() {
        return this.mediumReuseConnections;
    }

    public void setMediumReuseConnections(int mediumReuseConnections)
    {
        this.mediumReuseConnections = mediumReuseConnections;
    }


    public int getMediumConnectionTimeout() {
        return this.mediumConnectionTimeout;
    }

    public void setMediumConnectionTimeout(int mediumConnectionTimeout)
    {
        this.mediumConnectionTimeout = mediumConnectionTimeout;
    }

    public int getMediumConnectionPoolSize() {
        return this.mediumConnectionPoolSize;
    }

    public void setMediumConnectionPoolSize(int mediumConnectionPoolSize)
    {
        this.mediumConnectionPoolSize = mediumConnectionPoolSize;
    }


    public int getLowReuseConnections() {
        return this.lowReuseConnections;
    }

    public void setLowReuseConnections(int lowReuseConnections)
    {
        this.lowReuseConnections = lowReuseConnections;
    }


    public int getLowConnectionTimeout() {
        return this.lowConnectionTimeout;
    }

    public void setLowConnectionTimeout(int lowConnectionTimeout)
    {
        this.lowConnectionTimeout = lowConnectionTimeout;
    }

    public int getLowConnectionPoolSize() {
        return this.lowConnectionPoolSize;
    }

    public void setLowConnectionPoolSize(int lowConnectionPoolSize)
    {
        this.lowConnectionPoolSize = lowConnectionPoolSize;
    }


    public String getWebsiteLoad() {
        return this.websiteLoad;
    }

    /**
     * The value is stored as given and is not checked against tier names. The default is "Medium".
     */
    public void setWebsiteLoad(String websiteLoad)
    {
        this.websiteLoad = websiteLoad;
    }


    public int getHeartBeatInterval() {
        return this.heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval)
    {
        this.heartBeatInterval = heartBeatInterval;
    }


    public int getHeartbeatLimit() {
        return this.heartbeatLimit;
    }

    public void setHeartbeatLimit(int heartbeatLimit)
    {
        this.heartbeatLimit = heartbeatLimit;
    }


     public boolean isSetSkipCustomErros() {
        return this.setSkipCustomErros;
    }

    public void setSetSkipCustomErros(boolean arg)
    {
        this.setSkipCustomErros = arg;
    }


    public void setWebServiceON(boolean arg)
    {
        this.isWebServiceON = arg;
    }

    public boolean isWebServiceON()
    {
        return this.isWebServiceON;
    }

    public String getApacheVirtualHost()
    {
        return apacheVirtualHost;
    }

    public void setApacheVirtualHost(String apacheVirtualHost)
    {
        this.apacheVirtualHost = apacheVirtualHost;
    }

    public int getWorkerFileReloadInterval()
    {
        return workerFileReloadInterval;
    }

    public void setWorkerFileReloadInterval(int workerFileReloadInterval)
    {
        this.workerFileReloadInterval = workerFileReloadInterval;
    }



}
