/*
 * Edits IIS's applicationHost.config to remove lines that mention the connector path. The
 * constructor locates the file from the IIS install path in the registry. readIISFile loads the
 * whole file into memory, skipping matching lines (inside the isapiCgiRestriction block only when
 * mode is not 1). writeIISFile backs up the original and overwrites it with the kept lines. The
 * calls must run in that order on one instance, because filedata is never cleared and each read
 * appends another full copy.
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
import java.util.Vector;

class IISConfEditor {

    private File confFile;

    /**
     * Kept lines of the config file in their original order; the initial capacity is 750 and it
     * grows in steps of 250.
     */
    private Vector filedata;

    private String confDirPath;

    private static final String confPathKey = "SOFTWARE\\Microsoft\\InetStp";

    String connectorPath;

    /**
     * Registry read failures become ConnectorInstallerException; the config file itself is not
     * opened until readIISFile runs.
     */
    IISConfEditor(String connectorPath) throws ConnectorInstallerException {
        try {
            Win32Handler handler = new Win32Handler();
            confDirPath = handler.getRegString(confPathKey, "InstallPath");
            File confDir = new File(confDirPath);
            String confPath = confDir + "\\config\\applicationHost.config";
            confFile = new File(confPath);
        } catch (IOException e) {
            throw new ConnectorInstallerException(e.getLocalizedMessage());
        }
        filedata = new Vector(750, 250);
        this.connectorPath = connectorPath;
    }
    
	/**
	 * Counts property file entries by calling nextEntry until it returns null. Any failure stops
	 * the count silently, so an unreadable file counts as zero and gives false; the result is true
	 * only for exactly one entry.
	 */
	private boolean isLastIISSite() {
		int siteCount = 0;
		PropertyFileEditor propEditor;
		try {
			propEditor = new PropertyFileEditor();
			while (propEditor.nextEntry() != null) {
				siteCount++;
			}
		} catch (Exception e) {
		}
		if (1 == siteCount) {
			return true;
		}
		return false;
	}

    boolean readIISFile(int mode) throws ConnectorInstallerException {
        boolean bMatch = false;
        BufferedReader br = null;

       
        String iisLine;
        String line = null;
        int enumLength = 0;
        String jrunIsapiDll = null;
        
        try {
            br = new BufferedReader(new FileReader(confFile));
            while((line = br.readLine())!= null) {
                // Lines are compared after trimming, so indentation does not affect how the
                // block's start and end tags are found.
                if(line.trim().startsWith("<isapiCgiRestriction")) {
                    // This is the section we are interested in 
                    filedata.addElement(line);
                    if(mode == 1) {
                        // All we want is to get the whole thing
                        while((iisLine = br.readLine()) != null) {
                            if(iisLine.trim().startsWith("</isapiCgiRestriction")) {
                                filedata.addElement(iisLine);
                                break;
                            }
                            filedata.addElement(iisLine);
                        }                        
                    }
                    else {
                        // Will keep going through the lines until
                        // we get to the end of the block 
                        // Skip the ones matching connectorPath string
                        while((iisLine = br.readLine()) != null) {
                            if(iisLine.trim().startsWith("</isapiCgiRestriction")) {
                                filedata.addElement(iisLine);
                                break;
                            }
                            // Matching is done on the trimmed line, but the untrimmed line is
                            // stored. The jrun_iis6.dll line is remembered whether or not it was
                            // dropped, and when several lines match, the last one wins.
                            if(iisLine.trim().indexOf(connectorPath)<0) 
                                filedata.addElement(iisLine);                              
							if(iisLine.indexOf("jrun_iis6.dll")>=0) {
								jrunIsapiDll = iisLine;
							}
                        }                        
						// When only one entry remains in the property file, the remembered
						// jrun_iis6.dll line is removed too. Vector.remove takes out the first
						// equal string, and with no line remembered (null) nothing is removed.
						if (isLastIISSite()) {
							filedata.remove(jrunIsapiDll);
							jrunIsapiDll = null;
						}
                    }
                    
                    
                }
                else {
                    // Outside the restriction block, matching lines are dropped and set the return
                    // value. Matches inside the block never set it, so true means a match was
                    // found outside the block.
                    if(line.trim().indexOf(connectorPath)>=0) {
                        bMatch = true;
                        continue;
                    }
                    filedata.addElement(line);
                }                                    
            }                
        }
        catch (IOException ioe) {
            // A read error aborts with the file name in the message; filedata keeps whatever was
            // read before the error.
            throw new ConnectorInstallerException(RB.getString(this,
                    "ConnectorInstaller.LoadFileErr", confFile));
            
        } finally {
            try {
                if(br != null)
                    br.close();
            }catch (IOException e){}
        }

        return bMatch;
    }

    /**
     * Backs up the file at the same registry-derived path first, then rewrites it line by line
     * using the platform line separator. If readIISFile was never called, filedata is empty and
     * the file is truncated to nothing.
     */
    public void writeIISFile() throws ConnectorInstallerException, Exception {
        PrintWriter pw = null;
        try {
        	String confFileName = new File(confDirPath) + "\\config\\applicationHost.config";
            CIUtil.backupFile(confFileName);
            pw = new PrintWriter(new BufferedWriter(new FileWriter(confFile)));
            for (int i = 0; i < filedata.size(); i++) {
                pw.println((String) filedata.elementAt(i));
            }
            pw.flush();
            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",
                    confFile));
        } catch (IOException ioe) {
            throw new ConnectorInstallerException(RB.getString(this,
                    "ConnectorInstaller.CommitFileErr", confFile));
        }
        finally {
            // pw is still null when the backup or the open throws, so the close sits inside a
            // catch-all.
            try {pw.close();} catch (Exception err) {}
        }
    }
}
