/*
 * Adds or removes a JkMountFile directive, and index.cfm in DirectoryIndex lines, in Apache
 * virtual host configuration files. updateDefaultVHFile drives the work: getDefaultVirtualHostFile
 * finds the WEBSERVICE_ON marker in the given file and takes the Include path below it to reach a
 * folder of .conf files. With isAcsEnabled every .conf file in that folder is edited. Otherwise
 * the port from the first Listen line of the included file selects the one .conf file whose
 * VirtualHost uses that port. Each edit reads the whole file as UTF-8, rebuilds it in memory and
 * overwrites it, and only adding takes a backup first.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * Holds no state: every method is static and reopens the files it needs, so no call depends on an
 * earlier one.
 */
public class ApacheVHEditor
{
    /**
     * Returns the file or folder named by the Include lines after the first line containing key.
     * The key is matched as a plain substring; with ACS, a line holding the negated key does not
     * match. The scan below that line stops at the first line with no ".conf" after position 0.
     * Returns null when no included path exists on disk.
     */
    private static String getDefaultVirtualHostFile(File vhostfile,
            boolean isAcsEnabled) throws ConnectorInstallerException
    {
        BufferedReader brReader = null;
        String line = null;
        String vhFilePath = null;
        String key;
        if (isAcsEnabled)
        {
            key = "WEBSERVICE_ON";
        }
        else
        {
            key = "!WEBSERVICE_ON";
        }
        try
        {
            brReader = new BufferedReader(new FileReader(vhostfile));
            while ((line = brReader.readLine()) != null)
            {
                // For example, a line such as "<IfDefine !WEBSERVICE_ON>" is selected when
                // isAcsEnabled is false and rejected when it is true.
                if (line.indexOf(key) >= 0
                        && !(isAcsEnabled && line.indexOf("!" + key) >= 0))
                {
                    line = brReader.readLine();
                    while (line != null && line.trim().indexOf(".conf") > 0)
                    {
                        String trimmed = line.trim();
                        if (trimmed.toLowerCase().startsWith("include")
                                && trimmed.indexOf(" ") != -1)
                        {
                            String path = trimmed.substring(trimmed.indexOf(" "));
                            if (isAcsEnabled)
                            {
                                // With isAcsEnabled the last segment is cut off to leave the
                                // folder, so the example becomes " /etc/httpd/conf.d"; that folder
                                // must exist, whereas without it the included file itself must
                                // exist.
                                int pos = path.lastIndexOf("/");
                                path = path.substring(0, pos);
                            }
                            // A relative path is resolved against the process working directory.
                            if (new File(path.trim()).exists())
                            {
                                vhFilePath = path.trim();
                                break;
                            }
                        }
                        line = brReader.readLine();
                    }
                    // A block whose Include paths all fail the existence check does not end the
                    // search: the outer loop moves on to the next line holding the key, but the
                    // line that stopped the inner scan is never itself tested for the key.
                    if (vhFilePath != null)
                    {
                        break;
                    }
                }
            }
        }
        catch (IOException ioe)
        {
            throw new ConnectorInstallerException();
        }
        finally
        {
            try
            {
                if (brReader != null)
                {
                    brReader.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
        return vhFilePath;
    }

    /**
     * Returns the port of the first line whose trimmed text starts with Listen, in any case, or -1
     * when there is none.
     */
    private static int getDefaultVHPort(String vhostLocation)
            throws ConnectorInstallerException
    {
        int port = -1;
        File vhostFile = new File(vhostLocation);
        String line = null;
        BufferedReader brReader = null;
        try
        {
            brReader = new BufferedReader(new FileReader(vhostFile));
            while ((line = brReader.readLine()) != null)
            {
                if (line.trim().toLowerCase().startsWith("listen"))
                {
                    // "Listen 80" gives only the port, "Listen 127.0.0.1:80" an address first
                    line = line.trim().substring("listen".length());
                    line = line.substring(line.indexOf(":") + 1);
                    // Only a bare number may remain; a trailing word, as in "Listen 443 https",
                    // makes parseInt throw, and that is reported as the port parsing error.
                    port = Integer.parseInt(line.trim());
                    break;
                }
            }
        }
        catch (FileNotFoundException fe)
        {
            throw new ConnectorInstallerException(
                    "No default VirtualHost file present");
        }
        catch (IOException ie)
        {
            throw new ConnectorInstallerException(
                    "Failed to read the Default VirtualHost file. Check for the required permission for the current user");
        }
        catch (NumberFormatException ne)
        {
            throw new ConnectorInstallerException(
                    "Error occured while parsing the VirtualHost port");
        }
        finally
        {
            try
            {
                if (brReader != null)
                {
                    brReader.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
        return port;
    }

    /**
     * Lists the files in folderPath whose names end in .conf in any case, or returns null when the
     * path is not a directory; listFiles can also return null on an I/O error, and its order is
     * not defined.
     */
    private static File[] getConfigFiles(String folderPath)
    {
        File folder = new File(folderPath);
        if (!folder.isDirectory())
        {
            return null;
        }
        File[] confFiles = folder.listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.toLowerCase().endsWith(".conf");
            }
        });
        return confFiles;
    }

    /**
     * Returns the first file, in array order, that holds a VirtualHost tag for the given port, or
     * null. "<VirtualHost *:80>" yields "80", the text between the first colon and ">"; a tag with
     * no colon, such as "<VirtualHost *>", is passed over.
     */
    private static File getDefaultVHFile(File[] confFiles, int port)
            throws ConnectorInstallerException
    {
        for (int i = 0; i < confFiles.length; i++)
        {
            BufferedReader brReader = null;
            File config = confFiles[i];
            String line = null;
            try
            {
                brReader = new BufferedReader(new FileReader(config));
                while ((line = brReader.readLine()) != null)
                {
                    if (line.toLowerCase().trim().startsWith("<virtualhost"))
                    {
                        if (line.indexOf(":") > 0
                                && port == Integer.parseInt(line
                                        .substring(line.indexOf(":") + 1,
                                                line.indexOf(">")).trim()))
                        {
                            return config;
                        }
                    }
                }
            }
            catch (FileNotFoundException fe)
            {
                // skip missing files and try the next one
            }
            catch (IOException ie)
            {
                throw new ConnectorInstallerException(
                        "Failed to update the Default VirtualHost file. Check the permission of virtualhost file.");
            }
            finally
            {
                try
                {
                    if (brReader != null)
                    {
                        brReader.close();
                    }
                }
                catch (IOException ie)
                {
                }
            }
        }
        return null;
    }

    /**
     * Inserts a JkMountFile line for propertyFile before every closing VirtualHost tag and adds
     * index.cfm to DirectoryIndex lines. Returns false with the file unwritten when a line already
     * starts with JkMountFile or when reading or writing fails; a backup failure is thrown
     * instead.
     */
    private static boolean addVHConfiguration(File vhostFile, String propertyFile)
            throws ConnectorInstallerException
    {
        StringBuffer buff = new StringBuffer();
        BufferedReader br = null;
        Writer brWriter = null;
        try
        {
            // The backup comes before any check, so it is taken even when a JkMountFile line is
            // found later and the method returns false.
            CIUtil.backupFile(vhostFile.getAbsolutePath());
        }
        catch (Exception e)
        {
            throw new ConnectorInstallerException(
                    "Failed to take the backup of VirtualHost file");
        }
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    vhostFile), StandardCharsets.UTF_8));
            String line = null;
            while ((line = br.readLine()) != null)
            {
                // The test covers the whole file rather than each block, so one JkMountFile
                // anywhere stops the edit, and running the add a second time leaves the file as it
                // is.
                if (line.trim().startsWith("JkMountFile"))
                {
                    return false;
                }
                if (line.trim().startsWith("DirectoryIndex"))
                {
                    line = updateIndexFileEntry(line);
                }
                // A closing tag alone on its line, in any case, gets the directive before it and
                // then falls through so the tag is copied too; propertyFile /opt/x.properties
                // gives a tab, JkMountFile "/opt/x.properties" and a trailing space.
                if (line.trim().equalsIgnoreCase("</virtualhost>"))
                {
                    buff.append("\tJkMountFile \"" + propertyFile + "\" ");
                    buff.append("\n");
                }
                else if (line.toLowerCase().lastIndexOf("</virtualhost>") > 0)
                {
                    // The text before the closing tag keeps its line, and the tag moves to a
                    // line of its own below the directive.
                    String text = line.substring(0, line.toLowerCase().indexOf(
                            "</virtualhost>"));
                    buff.append(text);
                    buff.append("\n");
                    buff.append("\tJkMountFile \"" + propertyFile + "\" ");
                    buff.append("\n");
                    text = line.substring(line.toLowerCase().indexOf(
                            "</virtualhost>"));
                    buff.append(text);
                    buff.append("\n");
                    continue;
                }
                buff.append(line);
                buff.append("\n");
            }
            // Opening the output stream truncates the file, and every line is written back ending
            // in \n, whatever endings it had before.
            brWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(vhostFile), StandardCharsets.UTF_8));
            brWriter.write(buff.toString());
            // closed here, so that an error flushing the buffer is reported
            brWriter.close();
        }
        catch (FileNotFoundException fe)
        {
            return false;
        }
        catch (IOException ie)
        {
            return false;
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
                if (brWriter != null)
                {
                    brWriter.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
        return true;
    }

    /**
     * Adds index.cfm unless that text already appears anywhere in the line, so "DirectoryIndex
     * index.html" becomes "DirectoryIndex index.html index.cfm". addVHConfiguration, the only
     * caller, passes only lines whose trimmed text starts with DirectoryIndex, so it never reaches
     * the mid-line branch.
     */
    private static String updateIndexFileEntry(String line)
    {
        if (line.indexOf("index.cfm") != -1)
        {
            return line;
        }
        if (line.trim().startsWith("DirectoryIndex"))
        {
            line += " index.cfm";
        }
        else if (line.trim().indexOf("DirectoryIndex") != -1)
        {
            // 14 is the length of "DirectoryIndex", so start points just past the keyword: "#
            // DirectoryIndex a.html" becomes "# DirectoryIndex index.cfm  a.html".
            int start = line.indexOf("DirectoryIndex") + 14;
            String temp = line.substring(0, start);
            temp = temp + " index.cfm "
                    + line.substring(line.indexOf("DirectoryIndex") + 14);
            line = temp;
        }
        return line;
    }

    /**
     * Drops every line whose trimmed text starts with JkMountFile, whoever added it, and strips
     * index.cfm from DirectoryIndex lines, taking no backup. The file is rewritten even when
     * nothing matched, and false only means reading or writing failed.
     */
    private static boolean removeVHConfiguration(File vhostFile)
    {
        StringBuffer buff = new StringBuffer();
        BufferedReader br = null;
        Writer brWriter = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
                    vhostFile), StandardCharsets.UTF_8));
            String line = null;
            String text = null;
            while ((line = br.readLine()) != null)
            {
                if (line.trim().startsWith("JkMountFile"))
                {
                    continue;
                }
                if (line.trim().startsWith("DirectoryIndex")
                        && line.indexOf("index.cfm") != -1)
                {
                    // Rejoining the tokens loses indentation and leaves single spaces plus a
                    // trailing one: "    DirectoryIndex index.html index.cfm" becomes
                    // "DirectoryIndex index.html ".
                    StringTokenizer st = new StringTokenizer(line);
                    StringBuffer sBuff = new StringBuffer();
                    while (st.hasMoreTokens())
                    {
                        text = st.nextToken();
                        if (text.trim().startsWith("index.cfm"))
                        {
                            continue;
                        }
                        sBuff.append(text);
                        sBuff.append(" ");
                    }
                    line = sBuff.toString();
                }
                buff.append(line);
                buff.append("\n");
            }
            brWriter = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(vhostFile), StandardCharsets.UTF_8));
            brWriter.write(buff.toString());
            brWriter.close();
        }
        catch (FileNotFoundException fe)
        {
            return false;
        }
        catch (IOException ie)
        {
            return false;
        }
        finally
        {
            try
            {
                if (br != null)
                {
                    br.close();
                }
                if (brWriter != null)
                {
                    brWriter.close();
                }
            }
            catch (IOException ie)
            {
            }
        }
        return true;
    }

    /**
     * A null action throws, exactly "Add" adds and any other text removes. False means no included
     * path was found, no Listen port was found when adding without isAcsEnabled, or the add or
     * remove step reported failure.
     */
    static boolean updateDefaultVHFile(String vhFileLocation,
            String propertyFileLocation, String action, boolean isAcsEnabled)
            throws ConnectorInstallerException
    {
        try
        {

            if (action == null)
            {
                throw new ConnectorInstallerException(
                        "Wrong action on connector configuration");
            }
            String vhostFileName = getDefaultVirtualHostFile(new File(
                    vhFileLocation), isAcsEnabled);
            if (vhostFileName == null || !(new File(vhostFileName).exists()))
            {
                return false;
            }
            // With isAcsEnabled the located path is already a folder because
            // getDefaultVirtualHostFile cut off its last segment; without it the path is a file,
            // and its parent folder is searched.
            String directoryPath = vhostFileName;
            if (!isAcsEnabled)
            {
                directoryPath = new File(vhostFileName).getParent();
            }

            File confFiles[] = getConfigFiles(directoryPath);
            if (confFiles == null || confFiles.length == 0)
            {
                throw new ConnectorInstallerException(
                        "unable to locate the VirtualHost configuration files.");
            }
            if (action.equals("Add"))
            {
				if(isAcsEnabled)
                {// find application level conf file(s)
                    return addVHConfiguration(confFiles,
                    propertyFileLocation);
                }
                else
                {
                    int port = getDefaultVHPort(vhostFileName);
                    if (port == -1)
                    {
                        return false;
                    }
                    File config = getDefaultVHFile(confFiles, port);
                    if (config == null)
                    {
                        throw new ConnectorInstallerException(
                                "Failed to locate the default VirtualHost file");
                    }
                    return addVHConfiguration(config, propertyFileLocation);
                }
            }
            else
            {
				if(isAcsEnabled)
                {
                    return removeVHConfiguration(confFiles);
                }
                int port = getDefaultVHPort(vhostFileName);
                File config = getDefaultVHFile(confFiles, port);
                if (config == null)
                {
                    throw new ConnectorInstallerException(
                            "Failed to locate the default VirtualHost file");
                }
                return removeVHConfiguration(config);
            }
        }
        catch (ConnectorInstallerException ce)
        {
            // Throws a new exception that carries only the message of the caught one.
            throw new ConnectorInstallerException(ce.getMessage());
        }
    }

    /**
     * Processes every file even after one fails and returns true only when all succeeded; files
     * are rewritten one at a time, so a failure leaves earlier files changed.
     */
    private static boolean removeVHConfiguration(File confFiles[])
    {
        boolean success = true;
        for (int i = 0; i < confFiles.length; i++)
        {
            boolean succ = removeVHConfiguration(confFiles[i]);
            if (!succ)
                success = false;
        }
        return success;
    }

    /**
     * A file that already holds JkMountFile counts as a failure, so the result can be false even
     * though other files were updated; a backup failure thrown for one file stops the loop after
     * earlier files have already changed.
     */
    private static boolean addVHConfiguration(File confFiles[],
            String propertyFileLocation) throws ConnectorInstallerException
    {
        boolean success = true;
        for (int i = 0; i < confFiles.length; i++)
        {
            boolean succ = addVHConfiguration(confFiles[i], propertyFileLocation);
            if (!succ)
                success = false;
        }
        return success;
    }
}
