/*
 * Holds fixed names, relative paths, defaults and property keys for the connector installer
 * package as static String fields with no behaviour. Most are compile-time constants, which Java
 * copies into every class that reads them, so changing one needs those classes recompiled.
 * UNKNOWN_VALUE is the exception and is set when the class is first initialised. Fields without
 * public are visible only inside this package.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

/**
 * ConnectorInstaller constants.
 */

public class CIConstants
{	
	// Default values
    final static String BASENAME                                   = "wsconfig";
    final static String CONFIG                                     = "config";
    /**
     * Built from BASENAME, so this is "wsconfig.jar"; DEFAULT_LOG_FILENAME, JRUN_DIR,
     * DEFAULT_PROPERTY_FILE and DEFAULT_SITEINFO_XML follow BASENAME the same way, e.g.
     * "wsconfig.properties".
     */
    final static String DEFAULT_JAR_FILE                           = BASENAME+".jar";
    /**
     * These are bare file names with no folder part.
     */
    final static String WORKER_PROPERTIES                          = "workers.properties";
    final static String URIWORKERMAP_PROPERTIES                    = "uriworkermap.properties";
    final static String IPRESTRICTION_PROPERTIES                   = "iprestriction.properties";
    final static String REDIRECT_PROPERTIES                        = "isapi_redirect.properties";
    final static String GLOBAL_LOG_FILE                            = "mod_jk_global.log";
    final static String LOG_FILE                                   = "mod_jk.log";
    final static String IIS_LOG_FILE                               = "isapi_redirect.log";
    final static String NGINX_LOG_FILE                             = "ngx_http_ajp.log";
    final static String CONF_FILE                                  = "mod_jk.conf";
    final static String VHOST_CONF_FILE                            = "mod_jk_vhost.conf";
    final static String DEFAULT_LOG_FILENAME                       = BASENAME+".log";
    final static String STORE_FILE                                 = "jrunserver.store";
    final static String README_FILE                                = "README";
    final static String JRUN_DIR                                   = BASENAME;
    final static String WEBAPPS_DIR                                = "webapps";
    final static String DEFAULT_PROPERTY_FILE                      = BASENAME+".properties";
    final static String DEFAULT_SITEINFO_XML                       = BASENAME+".xml";
    final static String DEFAULT_SERVER_XML                         = "server.xml";
    /**
     * The suffixes include their leading dot, so they append straight onto a name:
     * DEFAULT_PROPERTY_FILE + PROPERTY_FILE_SERVER_SUFFIX is "wsconfig.properties.srv".
     */
    final static String PROPERTY_FILE_SERVER_SUFFIX                = ".srv";
    final static String PROPERTY_FILE_CFMX_SUFFIX                  = ".cfmx";
    final static String PROPERTY_FILE_MOD_SUFFIX                   = ".mod";
    /**
     * This is the literal text <null>, not Java null, so it can only be matched by comparing
     * strings with equals.
     */
    final static String NULL_TOKEN                                 = "<null>";
    final static String PROPERTY_FILE_HEADER                       = "ColdFusion Web Server Configuration File";
    /**
     * Relative paths ending in a slash, so a file name appends directly: JNI_JAR_PATH + JNI_DLL is
     * "connectors/installers/intel-win/prebuilt/cfwin32.dll"; the _64 fields hold the 64-bit
     * folders.
     */
    final static String JNI_JAR_PATH                               = "connectors/installers/intel-win/prebuilt/";
    final static String JNI_JAR_PATH_64                            = "connectors/installers/intel-win64/prebuilt/";
    final static String JNI_EXE_PATH_64                            = "connectors/installers/ExecuteAppCmd/x64/Release_64/";
    final static String JNI_EXE_PATH                               = "connectors/installers/ExecuteAppCmd/Release/";
    final static String PORT_EXE_PATH                              = "connectors/installers/utils/";
    final static String JNI_DLL                                    = "cfwin32.dll";
    final static String JNI_APPCMD_EXE                             = "ExecuteAppCmd.exe";
    final static String PORT_APPCMD_EXE                            = "getIISPort.exe";
    final static String LIST_SEPARATOR                             = ",";
    /**
     * This is not a compile-time constant, because the value comes from a method call run once at
     * class initialisation; other classes read it at run time, and an exception in that call
     * surfaces as an error initialising CIConstants.
     */
    final static String UNKNOWN_VALUE                              = RB.getString(CIConstants.class, "CI.UnknownValue");
    /**
     * The same index.cfm text that ApacheVHEditor adds to and removes from DirectoryIndex lines,
     * though that class writes it as a literal rather than reading this field.
     */
    public final static String CF_DEFAULT_DOCUMENT                 = "index.cfm";
    /**
     * Both are complete Apache AddType directive lines, each mapping one extension, .air or .flv,
     * to a MIME type.
     */
    public final static String CF_AIR_MIME                         = "AddType application/vnd.adobe.air-application-installer-package+zip .air";
    public final static String CF_FLV_MIME                         = "AddType video/x-flv .flv";

    // Webserver types
    public final static String WS_IIS                              = "IIS";
    /**
     * These type identifiers are separate from the _DISPLAY labels below: IIS has a longer label,
     * and SunJWS differs from "sunJWS" in letter case, so an equals test between the two sets
     * fails.
     */
    public final static String WS_APACHE                           = "Apache";
    public final static String WS_IPLANET                          = "SunJWS";
    public final static String WS_NGINX                            = "Nginx";
    
    //Site load
    public final static String HIGH_SITE_LOAD                      = "High";
    /**
     * The three load levels, each matched by a set of IIS_ keys at the end of this class.
     */
    public final static String MEDIUM_SITE_LOAD                    = "Medium";
    public final static String LOW_SITE_LOAD                       = "Low";
    
    
    // Webserver display type
    public final static String WS_IIS_DISPLAY                     = "Internet Information Server (IIS)";
    public final static String WS_IPLANET_DISPLAY                 = "sunJWS";
    public final static String WS_APACHE_DISPLAY                  = "Apache";
    public final static String WS_NGINX_DISPLAY                   = "Nginx";

    // Port scan defaults
    public final static String DEFAULT_PORT_SCAN_START_PORT        = "2900";
    /**
     * The port scan defaults are kept as strings, so a caller that needs numbers must parse them,
     * e.g. Integer.parseInt("2900").
     */
    public final static String DEFAULT_PORT_SCAN_TIMEOUT           = "10";
    public final static String DEFAULT_PORT_SCAN_PORT_COUNT        = "100";
    public final static String DEFAULT_APPSERVER_HOST              = "localhost";
    public final static String DEFAULT_JRUN_SERVER                 = "default";
    public final static String wwwroot                             = "wwwroot";
    public final static String cfscripts                           = "cf_scripts";
    /**
     * These are also held as strings; receive allows 300 seconds, against 15 for connect and send,
     * and the proxy retry interval is 600.
     */
    public final static String CONNECT_TIMEOUT_IN_SEC              = "15";
    public final static String RECV_TIMEOUT_IN_SEC                 = "300";
    public final static String SEND_TIMEOUT_IN_SEC                 = "15";
    public final static String PROXY_RETRY_INTERVAL_IN_SEC         = "600";
    public final static String DEFAULT_IIS_MAX_WORKER_THREADS      = "25";


    // Command line properties
    public final static String PROP_WS                             = "ws";
    /**
     * The values are the option names themselves and differ from some field names: PROP_DEBUG is
     * "verbose" and PROP_VERBOSE_LOG is "log".
     */
    public final static String PROP_WSDIR                          = "dir";
    public final static String PROP_SITE                           = "site";
    public final static String PROP_JRUN_HOST                      = "host";
    public final static String PROP_JRUN_SERVER                    = "server";
    public final static String PROP_IIS_MAP                        = "map";
    public final static String PROP_VERBOSE_LOG                    = "log";
    public final static String PROP_APIALLOC                       = "apialloc";
    public final static String PROP_DEBUG                          = "verbose";

    //nginx file names
    public final static String NGINX_LOAD_MODULE                   = "ajp_load_module.conf";
    /**
     * Five fixed file names, all with the ajp_ prefix and the .conf ending, and no folder part.
     */
    public final static String NGINX_INDEX                         = "ajp_index.conf";
    public final static String NGINX_UPSTREAM                      = "ajp_upstream.conf";
    public final static String NGINX_LOCATION                      = "ajp_location.conf";
    public final static String NGINX_LOCATION_PROPERTIES           = "ajp_location_properties.conf";

    //iis worker properties
    public final static String IIS_CONNECTION_POOL_SIZE_HIGH               = "iis.connectionpool.high";
    /**
     * These are dotted keys, not values: each load level has three keys, for pool size, maximum
     * reuse and pool timeout, ending in .high, .medium or .low.
     */
    public final static String IIS_MAX_REUSE_HIGH                          = "iis.maxreuse.high";
    public final static String IIS_MAX_CONNECTION_POOL_TIMEOUT_HIGH        = "iis.connectionpooltimeout.high";
     
    public final static String IIS_CONNECTION_POOL_SIZE_MEDIUM             = "iis.connectionpool.medium";
    public final static String IIS_MAX_REUSE_MEDIUM                        = "iis.maxreuse.medium";
    public final static String IIS_MAX_CONNECTION_POOL_TIMEOUT_MEDIUM      = "iis.connectionpooltimeout.medium";
 
    public final static String IIS_CONNECTION_POOL_SIZE_LOW                = "iis.connectionpool.low";
    public final static String IIS_MAX_REUSE_LOW                           = "iis.maxreuse.low";
    public final static String IIS_MAX_CONNECTION_POOL_TIMEOUT_LOW         = "iis.connectionpooltimeout.low";
}
