/*
 * Runs an Apache binary with "-V" and records whether it reports a 32-bit or 64-bit build in
 * apacheVersion. The constructor runs the query right away, so apacheVersion is ready once
 * construction returns, and stays "" if the run fails or no architecture line is found.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class CheckApacheVersion {
    public String binPath = "";
    public String apacheVersion = "";

    public CheckApacheVersion(String binPath) {
        this.binPath = binPath;
        setApacheVersion();
    }

    private void setApacheVersion() {
        try {
            // The array form passes binPath as one argument, so a path containing spaces is not
            // split into several.
            String[] cmd = {binPath, "-V"};
            Process proc = Runtime.getRuntime().exec(cmd);
            // The output is read before waitFor so the child process does not stall on a full
            // output pipe.
            apacheVersion = getVersionString(proc.getInputStream());
            proc.waitFor();
        } catch (Exception e) {
            CIUtil.logDebug(e.getMessage(), e);

        }
    }

    private void sop(Object obj) {
        System.out.println(obj);
    }

    private String getVersionString(InputStream in) {
        String version = "";
        try {
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(isr);
            String line;
            while ((line = br.readLine()) != null) {
                // The first line containing "Architecture:" decides, and "32" is tested before
                // "64"; for example "Architecture:   64-bit" gives "64".
                if (line.indexOf("Architecture:") != -1 && line.indexOf("32") != -1) {
                    version = "32";
                    break;
                } else if (line.indexOf("Architecture:") != -1 && line.indexOf("64") != -1) {
                    version = "64";
                    break;
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return version;
    }
}
