/*
 * Edits an nginx configuration file to add or remove connector include directives. readNginxFile
 * loads every line into an in-memory list, dropping each uncommented line that mentions one of the
 * four connector conf files and reporting whether it saw one. One of the writeNginxFile overloads
 * then rewrites the whole file from that list: the no-argument form writes the kept lines back as
 * they are, so the connector includes are removed, while the File form adds fresh includes. The
 * list is filled only by readNginxFile, so it must run before either write.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.MissingResourceException;
import java.util.Vector;

public class NginxConfEditor {

    //The nginx configuration file
    private File nginxFile;

    //The nginx configuration data
    private Vector<String> filedata;

    /**
     * Creates an editor for an existing nginx configuration file
     */
    public NginxConfEditor(File nginxFile) throws MissingResourceException, ConnectorInstallerException {
        // The file is checked here so a read or write never starts on a missing file; if nginxFile
        // is null, the message is built with null.
        if (nginxFile == null || !nginxFile.exists()) {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound", nginxFile));
        } else {
            this.nginxFile = nginxFile;
            // The list starts with room for 50 lines and grows by 25 at a time.
            this.filedata = new Vector<>(50, 25);
        }
    }

    /**
     * Read file and store
     *
     * @return true if the file already includes connector configuration
     * @throws ConnectorInstallerException
     */
    boolean readNginxFile() throws ConnectorInstallerException {
        BufferedReader loadConfig = null;
        boolean isConnectorInstalled = false;

        CIUtil.logDebug(RB.getString(this, "CI.ParseConfig", "Nginx", nginxFile));
        try {
            loadConfig = new BufferedReader(new FileReader(this.nginxFile));
            String lineStr = null;
            // A line such as "  include /opt/c/ajp_index.conf;" sets the flag and is left out of
            // the list, while "# include /opt/c/ajp_index.conf;" is kept because after trimming it
            // starts with "#".
            while ((lineStr = loadConfig.readLine()) != null) {

                // See if nginx config file already has any of the connector include settings.
                if (!lineStr.trim().startsWith("#")
                        && (lineStr.contains("ajp_load_module.conf") || lineStr.contains("ajp_index.conf") || lineStr.contains("ajp_upstream.conf") || lineStr.contains("ajp_location.conf"))) {
                    isConnectorInstalled = true;
                } else {
                    // store config for later restore
                    filedata.addElement(lineStr);
                }
            }
        } catch (IOException ex) {
            // Lines read before the failure stay in filedata.
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.LoadFileErr", nginxFile));
        } finally {
            try {
                if (loadConfig != null) {
                    loadConfig.close();
                }
            } catch (IOException ex) {
            }
        }

        return isConnectorInstalled;
    }

    /**
     * Write any changes to the file.
     *
     * @throws ConnectorInstallerException
     */
    void writeNginxFile() throws ConnectorInstallerException {
        PrintWriter loadConfig = null;

        // write back the configuration to disk.
        try {
            // FileWriter truncates the file first, so its new content comes only from filedata.
            loadConfig = new PrintWriter(new BufferedWriter(new FileWriter(this.nginxFile)));

            // dump all data
            int len = filedata.size();
            for (int i = 0; i < len; i++) {
                loadConfig.println(filedata.elementAt(i));
            }

            // PrintWriter does not throw on write errors; checkError flushes and reports them, and
            // they are turned into an IOException so the catch below reports them.
            if (loadConfig.checkError()) throw new IOException(nginxFile.getPath());

            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", nginxFile));

        } catch (IOException ex) {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", nginxFile));
        } finally {
            try {
                // loadConfig is still null if opening the file failed; that exception is ignored
                // here, so the CommitFileErr exception from the catch is what the caller sees.
                loadConfig.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Write any changes to the file.
     *
     * @throws ConnectorInstallerException
     */
    void writeNginxFile(File connectorFile) throws ConnectorInstallerException {
        //Creating new variable for connector inclusion
        String VAR_INCLUDE = "include";
        // With connectorFile "/opt/cn" on a "/" platform this gives "include
        // /opt/cn/ajp_load_module.conf;".
        String includeLoadModule = VAR_INCLUDE + " " + connectorFile + File.separator + "ajp_load_module.conf" + ";";
        String includeUpstream = VAR_INCLUDE + " " + connectorFile + File.separator + "ajp_upstream.conf" + ";";
        String includeLocation = VAR_INCLUDE + " " + connectorFile + File.separator + "ajp_location.conf" + ";";
        String includeIndex = VAR_INCLUDE + " " + connectorFile + File.separator + "ajp_index.conf" + ";";

        PrintWriter loadConfig = null;

        // write back the configuration to disk.
        try {
            loadConfig = new PrintWriter(new BufferedWriter(new FileWriter(this.nginxFile)));

            // The load-module include is always the first line, outside every block.
            loadConfig.println(includeLoadModule);

            // dump all data
            int len = filedata.size();
            for (int i = 0; i < len; i++) {
                String line = filedata.elementAt(i);
                loadConfig.println(line);
                // Each include is printed after its opening line, so it lands inside that block.
                // Matching is by exact substring, so "http{" without a space gets nothing, and
                // every "server {" line gets its own location include.
                if (!line.trim().startsWith("#")) {
                    if (line.contains("http {")) {
                        loadConfig.println(includeUpstream);
                    } else if (line.contains("server {")) {
                        loadConfig.println(includeLocation);
                    } else if (line.contains("location / {")) {
                        loadConfig.println(includeIndex);
                    }
                }

            }
            if (loadConfig.checkError()) throw new IOException(nginxFile.getPath());
            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", nginxFile));
        } catch (IOException ex) {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", nginxFile));
        } finally {
            try {
                loadConfig.close();
            } catch (Exception ex) {
            }
        }
    }
}
