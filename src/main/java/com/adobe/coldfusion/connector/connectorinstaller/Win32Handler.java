/*
 * Wraps the native Windows helper for the connector installer. Construction rejects non-Windows
 * hosts and loads the native library once per JVM. On the default path it also extracts a helper
 * executable into the temp directory and keeps its path in a shared static field.
 * checkWindowsOptions uses the inherited native registry reader to report whether a set of IIS
 * component values are all enabled. The extract helpers pick a build from the os.arch property and
 * copy it out through CIUtil.extractConnector.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.File;
import java.io.IOException;

public class Win32Handler extends Win32NativeHandler {

    /**
     * Registry subkey holding one value per IIS component; checkWindowsOptions reads each of the
     * value names below from it.
     */
    private static final String IIS7ComponentsKey = "SOFTWARE\\Microsoft\\InetStp\\Components";
    private static final String IIS7ISAPIExtKey = "ISAPIExtensions"; 
    private static final String IIS7ISAPIFilterKey = "ISAPIFilter"; 
    
    private static final String IIS7MetabaseKey = "ADSICompatibility";
    
    private static final String ASPNETKey = "ASPNET";
    private static final String ASPNETKeyNewVer = "ASPNET45";
    private static final String CGIKey = "CGI";

    /**
     * Shared across instances so System.load runs at most once per JVM, whichever constructor runs
     * first; a later instance never reloads, even when given a different path.
     */
    private static boolean dllLoaded = false;

    /**
     * Set by the first default-constructed instance and reused by later ones; it stays null while
     * extraction returns null, so the next construction tries again.
     */
    public static String appCmdExePath = null;
    public static String portExePath = null;

    public Win32Handler() throws java.io.IOException, ConnectorInstallerException {
        // A '/' separator marks a non-Windows host, so construction fails here before anything is
        // extracted or loaded.
        if (File.separatorChar == '/') {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstallerInternalError"));
        }
        if (!dllLoaded) {
            System.load(extractDll());
            dllLoaded = true;
        }

        // Query the IIS version (major, minor)
        byte[] _v = getIISVersion();
        byte major = _v[0];
        byte minor = _v[1];
        
        if (appCmdExePath == null) {
            appCmdExePath = extractExe();
        }

    }
    
    
    /*
     *  Check for the existence of the following Windows components
     *    - ASPNET
     *    - ISAPI Extensions
     *    - ISAPI Filter
     *    - CGI
     */
    public boolean checkWindowsOptions () {
        int aspnetInstalled = getRegIntValue(Win32Handler.IIS7ComponentsKey, Win32Handler.ASPNETKey);
        // ASPNET45 is read as an alternative, so either ASP.NET entry satisfies the check below.
        int aspnetInstallednew = getRegIntValue(Win32Handler.IIS7ComponentsKey, Win32Handler.ASPNETKeyNewVer);
        int isapiExtensionsInstalled = getRegIntValue(Win32Handler.IIS7ComponentsKey, Win32Handler.IIS7ISAPIExtKey);
        int isapiFilterInstalled = getRegIntValue(Win32Handler.IIS7ComponentsKey, Win32Handler.IIS7ISAPIFilterKey);
        int CGIInstalled = getRegIntValue(Win32Handler.IIS7ComponentsKey, Win32Handler.CGIKey);
        // A component counts as absent when its value reads 0. For example, ASPNET=0, ASPNET45=1
        // and the other three at 1 gives true, while CGI=0 gives false whatever the rest.
        if ((aspnetInstalled == 0 && aspnetInstallednew == 0) || (isapiExtensionsInstalled == 0) || (isapiFilterInstalled == 0) || (CGIInstalled == 0)) {
            return false;
        } else {
            return true;
        }
    }
    
    /*
     * Loads the native library from the given DLL path instead of
     * extracting it from the connector jar.
     */
    public Win32Handler(String dllPath) throws java.io.IOException, ConnectorInstallerException {

    	if (File.separatorChar == '/') {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstallerInternalError"));
        }
        // If a library is already loaded, dllPath is ignored; this constructor also skips the
        // executable extraction, so appCmdExePath is left as it was.
        if (!dllLoaded) {
        	System.load(dllPath);
            dllLoaded = true;
        }
    }

    private String extractDll() throws java.io.IOException
    {
        String inPath, outPath;

        // The library goes into the directory from CIUtil.getJRunDir(), not into the temp
        // directory used for the executables.
        String tempDir = CIUtil.getJRunDir();

	String arch = System.getProperty("os.arch");
        // Any os.arch containing "64", such as amd64, selects the 64-bit build; the output name is
        // the same for both, so callers never need to know which build was copied.
        if (arch.indexOf ("64") != -1) {
            inPath = "connectors/installers/intel-win64/prebuilt/cfwin32.dll";
            outPath = tempDir + File.separator + "cfwin32.dll";
        } else {
            inPath = "connectors/installers/intel-win/prebuilt/cfwin32.dll";
            outPath = tempDir + File.separator + "cfwin32.dll";
        }

        CIUtil.extractConnector(inPath, outPath, true);
	    return outPath;
    }

    private String extractExe() throws java.io.IOException {
        String inPath, outPath;

        String tempDir = System.getProperty("java.io.tmpdir");
	String arch = System.getProperty("os.arch");
        if (arch.indexOf ("64") != -1) {
            inPath = "connectors/installers/ExecuteAppCmd/x64/Release_64/ExecuteAppCmd.exe";
            outPath = tempDir + File.separator + "ExecuteAppCmd" + File.separator + "ExecuteAppCmd.exe";
        } else {
            inPath = "connectors/installers/ExecuteAppCmd/Release/ExecuteAppCmd.exe";
            outPath = tempDir + File.separator + "ExecuteAppCmd" + File.separator + "ExecuteAppCmd.exe";
        }

	    // The subfolder must exist before extraction; if it cannot be created, the method returns
	    // null rather than throwing.
	    File tmp = new File(tempDir + File.separator + "ExecuteAppCmd");
        if (!tmp.exists()) {
            if(!tmp.mkdir()) {
                return null;
            }
        }

        CIUtil.extractConnector(inPath, outPath, true);
	return outPath;
    }

    private String extractPortExe() throws java.io.IOException {
        String inPath, outPath;

        String tempDir = System.getProperty("java.io.tmpdir");
        inPath = "connectors/installers/utils/getIISPort.exe";
        // Uses its own PortAppCmd subfolder of the temp directory and a single build, with no
        // architecture choice.
        outPath = tempDir + File.separator + "PortAppCmd" + File.separator + "getIISPort.exe";

        File tmp = new File(tempDir + File.separator + "PortAppCmd");
        if (!tmp.exists()) {
            if(!tmp.mkdir()) {
                return null;
            }
        }

        CIUtil.extractConnector(inPath, outPath, true);
	    return outPath;
    }


}
