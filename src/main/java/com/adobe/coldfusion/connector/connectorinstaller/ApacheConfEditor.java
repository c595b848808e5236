/*
 * Adds or removes the mod_jk connector configuration in Apache's httpd.conf and, when a virtual
 * host is defined in a separate file, in that file too. readApacheFile loads both files into line
 * vectors and holds back any include of mod_jk.conf. insert and remove then edit those lines and
 * write or delete mod_jk.conf and mod_jk_vhost.conf, and writeApacheFile and writeVHostsFile
 * rewrite each file whole from its vector. The number of configured sites reported by
 * ApacheWebSites decides whether the shared mod_jk.conf and workers.properties are created or
 * deleted. readApacheFile must run before insert or remove, because a write from empty vectors
 * replaces the file with only the newly added lines.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * Class representing the Apache Configuration file (httpd.conf)
 */
class ApacheConfEditor 
{

	private File httpdFile;
	/**
	 * Lines of httpd.conf as read, minus any non-comment mod_jk.conf include, which is kept in
	 * modJkEntry; elements are Strings, or Vectors of Strings that the writers flatten.
	 */
	private Vector filedata;
	/**
	 * Lines of the website's own configuration file; when that file is httpd.conf, the constructor
	 * points this at filedata, so both names share one list and edits to either land in
	 * httpd.conf.
	 */
	private Vector vhostfiledata;
    private String firstAliasDirective = null;
	
	//the mod_jk.conf include line taken out of httpd.conf while reading it
	private String modJkEntry = null;
	
	private boolean vHostInHttpd = false;
	private boolean bIsCF;
	
	/**
	 * File extensions that the generated AddHandler line sends to the jakarta-servlet handler.
	 */
	private static final String handlerlist = ".cfm .cfml .cfc .cfr .cfswf";
	
	private String apacheBinPath;
	
	private WebSite apacheWS;

	private static String OS = (System.getProperty("os.name")).toLowerCase();

	/**
	 * True when the lowercased os.name contains "mac", as in "mac os x".
	 */
	public static boolean IS_MAC = (OS.indexOf("mac") >= 0);
	
	public ApacheConfEditor(File httpd, WebServerInfo webServerInfo) throws ConnectorInstallerException
	{
		if (httpd == null || !httpd.exists())
		{
			throw new ConnectorInstallerException(RB.getString (this, "ConnectorInstaller.FileNotFound", httpd));
		}
		
		//save the httpd.conf path
		httpdFile = httpd;
		filedata = new Vector(50,25);
		vhostfiledata = new Vector(50,25);
		
		bIsCF = webServerInfo.isColdFusion();
		apacheBinPath = webServerInfo.getApacheBinPath();
		
		//get webSite info
		apacheWS = ApacheWebSites.getWebSite(webServerInfo.getApacheVirtualHost());
		
		// Exact string comparison: the site counts as living in httpd.conf only if its conf
		// location equals httpd's absolute path in the same form.
		if (apacheWS.getConfLocation().equals(httpd.getAbsolutePath()))
		{
			vHostInHttpd = true;
			vhostfiledata = filedata;
		}
	}

	
	public void remove() throws IOException, ConnectorInstallerException
	{
		remove(false, null);
	}
	
	/**
	 * The shared files are deleted only when exactly one site is configured, the one being
	 * removed; fileModified is then already true, so the held-back mod_jk.conf include is not
	 * written back and httpd.conf loses it. With more sites, any rewrite of httpd.conf must re-add
	 * modJkEntry, because readApacheFile stripped it from filedata.
	 */
	public void remove(boolean bDoBackUp, String backupDir) throws IOException, ConnectorInstallerException 	{
		boolean fileModified = false;
		
		int noOfSites = ApacheWebSites.getNoOfConfiguredSites();

		if (noOfSites == 1)
		{
			fileModified = true;
			CIUtil.logDebug(RB.getString (this, "CI.RemoveConfig", "Apache", httpdFile));
			String modjkFile = httpdFile.getParent() + File.separator + "mod_jk.conf";
			File modJk = new File (modjkFile);
			// The backup is taken before the delete; backupDir is read only when bDoBackUp is
			// true.
			if (bDoBackUp) createBackup(modJk, new File(backupDir + File.separator + "mod_jk.conf"));
			boolean bModJKDeleted = modJk.delete();
			String workerFile = httpdFile.getParent() + File.separator + "workers.properties";
			File workerProp = new File (workerFile);
			if (bDoBackUp) createBackup(workerProp, new File(backupDir + File.separator + "workers.properties"));
			boolean bWorkerPropDeleted = workerProp.delete();
			
			// A failed delete is only logged and does not stop the removal.
			boolean bDeleted = (bModJKDeleted & bWorkerPropDeleted);
			if (!bDeleted) CIUtil.logDebug ( RB.getString (CIUtil.class, "ConnectorInstaller.DeleteFileErr", modjkFile));
		}
		
		int line;
		
		if (apacheWS.isMainSite())
		{
			// Searching from the end removes the last mod_jk_vhost.conf line in httpd.conf, which
			// is where insert appends it.
			for (line = filedata.size() - 1 ; line >= 0 ; line--)
			{
				int index = ( (String) filedata.elementAt(line) ).indexOf("mod_jk_vhost.conf");
				if (index >= 0)
				{
					filedata.removeElementAt(line);
					//Other sites are still configured, so the mod_jk.conf include is written back
					if (!fileModified) filedata.add(modJkEntry);
					fileModified = true;
					break;
				}
			}
		}
		else
		{
			line = apacheWS.getConfLineNo();
			// Searches forward from the site's recorded line and removes the first
			// mod_jk_vhost.conf include found at or after it; if none is found, nothing in the
			// vhost data changes.
			for (int l = line ; l < vhostfiledata.size() ; l++)
			{
				int index = ( (String) vhostfiledata.elementAt(l)).indexOf("mod_jk_vhost.conf");
				
				if (index >= 0)
				{
					vhostfiledata.removeElementAt(l);
					
					// In the shared case the removal already happened in filedata, so only
					// httpd.conf needs writing; otherwise the separate vhost file is rewritten at
					// once.
					if (vHostInHttpd)
					{
						if (!fileModified) filedata.add(modJkEntry);
						fileModified = true;
					}
					else
					{
						writeVHostsFile();
					}
					break;
				}
			}
		}
		
		// For a virtual host in its own file with other sites still configured, fileModified stays
		// false, so httpd.conf on disk keeps its mod_jk.conf include untouched.
		if (fileModified)
			writeApacheFile();
	}
	
	/**
	 * For the first site, mod_jk.conf is written and its include appended. For later sites, the
	 * include is re-appended only when httpd.conf will be rewritten (main site, or a vhost inside
	 * httpd.conf), since reading removed it. This include is appended before writeConfFile appends
	 * the mod_jk_vhost.conf include, so the module load comes ahead of the per-site Jk directives.
	 */
	public void insert(OrderedProperties parser) throws IOException, ConnectorInstallerException, Exception
	{
		boolean fileModified = false;
		
		int noOfSites = ApacheWebSites.getNoOfConfiguredSites();
		
		if (noOfSites == 0)
		{
			String modJkConf = httpdFile.getParent() + File.separator + "mod_jk.conf";
			
			writeCommonConfFile(modJkConf, parser);
			
			filedata.addElement("Include \"" + modJkConf + "\"");
			fileModified = true;
		}
		else
		{
			if(apacheWS.isMainSite())
			{
				String modJkConf = httpdFile.getParent() + File.separator + "mod_jk.conf";
				filedata.addElement("Include \"" + modJkConf + "\"");
				fileModified = true;
			}else
			{
				if(vHostInHttpd)
				{
					String modJkConf = httpdFile.getParent() + File.separator + "mod_jk.conf";
					filedata.addElement("Include \"" + modJkConf + "\"");
					fileModified = true;
				}
			}
		}
		
		// writeConfFile also edits filedata or vhostfiledata, so it has to run before
		// writeApacheFile.
		writeConfFile(parser);
		
		// For a separate vhost file with sites already configured, httpd.conf is not rewritten;
		// writeConfFile has already saved the vhost file.
		if (fileModified)
			writeApacheFile();
		
		CIUtil.logDebug(RB.getString (this, "CI.AddConfig", "Apache", httpdFile));

	}
	
	/**
	 * Writes the global directives from the parser keys workerfile, sofile, shmFile,
	 * workerFileReloadInterval, GlobalLogFile and LogLevel, overwriting modJKConf; returns true or
	 * throws.
	 */
	public boolean writeCommonConfFile(String modJKConf, OrderedProperties parser) throws Exception {
	    PrintWriter writer = null;
			
		Vector confdata = new Vector(20);
		
		confdata.addElement("# Where to find workers.properties");
		confdata.addElement("JkWorkersFile \"" + parser.getProperty("workerfile") + "\"");
		confdata.addElement("# Load mod_jk module");
		confdata.addElement("LoadModule    jk_module  \"" + parser.getProperty("sofile") + "\"");
		confdata.addElement("# Where to put jk shared memory");
		confdata.addElement("JkShmFile \"" + parser.getProperty("shmFile") + "\"");		
		confdata.addElement("# Worker File reload interval in seconds");
		confdata.addElement("JkWorkersFileReload \"" + parser.getProperty("workerFileReloadInterval") + "\"");
		confdata.addElement("# Where to put global jk logs");
		confdata.addElement("JkLogFile \"" + parser.getProperty("GlobalLogFile") + "\"");
		confdata.addElement("# Set the jk log level [debug/error/info]");
		confdata.addElement("JkLogLevel " + parser.getProperty("LogLevel"));
		
		try {
		    writer = new PrintWriter( new BufferedWriter(new FileWriter(modJKConf)));
		    for(int k=0;k<confdata.size();k++){
		        writer.println((String)confdata.elementAt(k));
		    }
		    // PrintWriter swallows IOExceptions, so checkError is the only sign of a failed write;
		    // the IOException raised here is rewrapped below as a ConnectorInstallerException.
		    if (writer.checkError()) throw new IOException(modJKConf);
		} catch(IOException e) {
		   	throw new ConnectorInstallerException ( RB.getString (this, "ConnectorInstaller.CommitFileErr", modJKConf));
		} finally {
			// If the FileWriter could not be opened, writer is still null and the resulting
			// exception from close is ignored here.
			try{ writer.close(); } catch(Exception e) {}
		}
				
		return true;
	}
	
	public boolean writeConfFile(OrderedProperties parser) throws Exception {
	    PrintWriter out = null;
	    boolean isSuccess = false;
			
		Vector confdata = new Vector(20);
		
		// mod_jk_vhost.conf goes in the directory of the uriworkermap file, not beside httpd.conf.
		String modJKConf = new File(parser.getProperty("uriworkermapfile")).getParent() + File.separator + "mod_jk_vhost.conf";
		
		if (apacheWS.isMainSite())
		{
			filedata.addElement("Include \"" + modJKConf + "\"");
		}else
		{
			int line = apacheWS.getConfLineNo();
			
			//the include goes just before the closing tag of the virtual host
			for ( ; line < vhostfiledata.size() ; line++)
			{
				String rawLine = (String) vhostfiledata.elementAt(line);
				if(rawLine.contains("</VirtualHost>"))
					break;
			}
			
			vhostfiledata.insertElementAt("Include \"" + modJKConf + "\"", line);
			
			// In the shared case the insert went into filedata, and insert writes httpd.conf
			// afterwards.
			if (!vHostInHttpd) writeVHostsFile();
		}

		confdata.addElement("# Where to find uriworkermap.properties");
		confdata.addElement("JkMountFile \"" + parser.getProperty("uriworkermapfile") + "\"");
		if (apacheWS.isMainSite())
		{
			// Only the main site gets JkMountCopy All, which copies the main server's mounts into
			// all virtual hosts.
			confdata.addElement("JkMountCopy \"All\"");
		}
		confdata.addElement("# Where to put jk logs");
		confdata.addElement("JkLogFile \"" + parser.getProperty("LogFile") + "\"");
			
		confdata.addElement("# custom environment variables");
		confdata.addElement("JkEnvVar REDIRECT_URL");
		confdata.addElement("JkEnvVar REDIRECT_REMOTE_HOST");
		confdata.addElement("JkEnvVar REDIRECT_PATH");
		confdata.addElement("JkEnvVar REDIRECT_QUERY_STRING");
		confdata.addElement("JkEnvVar REDIRECT_HTTP_ACCEPT");
		confdata.addElement("JkEnvVar REDIRECT_HTTP_USER_AGENT");
		confdata.addElement("JkEnvVar REDIRECT_REMOTE_ADDR");
		confdata.addElement("JkEnvVar REDIRECT_SERVER_NAME");
		confdata.addElement("JkEnvVar REDIRECT_SERVER_PORT");
		confdata.addElement("JkEnvVar REDIRECT_SERVER_SOFTWARE");
		// custom environment variables end here

		confdata.addElement("# Set the jk log level [debug/error/info]");
		confdata.addElement("JkLogLevel " + parser.getProperty("LogLevel"));
		confdata.addElement("# Select the timestamp log format");
		confdata.addElement("JkLogStampFormat \"" + parser.getProperty("LogStampFormat") + "\"");
		confdata.addElement("AddHandler jakarta-servlet " + handlerlist);
		confdata.addElement("DirectoryIndex index.cfm");
		// let Apache serve /cf_scripts directly
		confdata.addElement("Alias /cf_scripts \"" + parser.getProperty("CfscriptsPath") + "\"");
		confdata.addElement("<Directory \"" + parser.getProperty("CfscriptsPath") + "\">");
		confdata.addElement("Options Indexes FollowSymLinks");
		confdata.addElement("AllowOverride None");

		// Apache 2.4 uses "Require all granted" instead of
		//  Order allow,deny
		//  Allow from all
		if (ApacheInstaller.getMajorVersion(apacheBinPath) >= 2 && ApacheInstaller.getMinorVersion(apacheBinPath) >= 4)
			confdata.addElement("Require all granted");
		else
		{
			// Apache 2.2 lands here: major 2 passes, but minor 2 fails minor >= 4, so the older
			// access directives are written.
			confdata.addElement("Order allow,deny");
			confdata.addElement("Allow from all");
		}
		confdata.addElement("</Directory>");
		// Apache 2.4 uses "Require all denied" instead of
		//  Order allow,deny
		//  Deny from all
		confdata.addElement("<Files ~ \".hbmxml$\">");  //to block access to *.hbmxml files
		if (ApacheInstaller.getMajorVersion(apacheBinPath) >= 2 && ApacheInstaller.getMinorVersion(apacheBinPath) >= 4)
			confdata.addElement("Require all denied");
		else
		{
			confdata.addElement("Order allow,deny");
			confdata.addElement("Deny from all");
		}
		confdata.addElement("</Files>");
	
		try {
		    out = new PrintWriter( new BufferedWriter(new FileWriter(modJKConf)));
		    for(int k=0;k<confdata.size();k++){
		        out.println((String)confdata.elementAt(k));
		    }
		    if (out.checkError()) throw new IOException(modJKConf);
		    // isSuccess is set only after a clean write, and any failure throws, so a returned
		    // value is always true.
		    isSuccess =  true;
		} catch(IOException e)	{
		    throw new ConnectorInstallerException (RB.getString (this, "ConnectorInstaller.CommitFileErr", modJKConf));
		} finally {
		    try{ out.close();} catch(Exception e){}
		}
		
		return isSuccess;
	}

	
	/**
	 * Returns whether a non-comment mod_jk.conf include was found. Comment lines are kept even if
	 * they mention mod_jk.conf; when several non-comment lines match, only the last stays in
	 * modJkEntry and the rest are dropped. mod_jk_vhost.conf does not contain the text
	 * "mod_jk.conf", so its include stays in filedata.
	 */
	boolean readApacheFile() throws ConnectorInstallerException
	{
		
		String rawLine;
		BufferedReader reader = null;
		boolean entryFound = false;
		CIUtil.logDebug(RB.getString(this, "CI.ParseConfig", "Apache", httpdFile));
		
		try{
			reader =
				new BufferedReader(
					new InputStreamReader(new FileInputStream(httpdFile), StandardCharsets.UTF_8));
		    
		    while ((rawLine = reader.readLine()) != null) {
		        if (rawLine.startsWith("#") == false) {
		            
		            int index = rawLine.indexOf("mod_jk.conf");
		            if (index >= 0) {
		                //keep the mod_jk.conf include aside instead of in the file data
		                entryFound = true;
		                modJkEntry = rawLine;
		            } else {
		                filedata.addElement(rawLine);
		            }
		        }
		        else {
		            filedata.addElement(rawLine);
		        }
		    }
		} catch ( IOException e) {
            throw new ConnectorInstallerException (RB.getString (this, "ConnectorInstaller.LoadFileErr", httpdFile));
		}finally{
			try{ if(reader!= null) reader.close();}catch(IOException e){}
		}

		// In the shared case vhostfiledata is filedata and already filled; reading httpd.conf
		// again would duplicate every line.
		if (!vHostInHttpd)
		{
			try
			{
				reader = new BufferedReader(
						new InputStreamReader(
								new FileInputStream(apacheWS.getConfLocation()), StandardCharsets.UTF_8));
				
				while ((rawLine = reader.readLine()) != null)
				{
					vhostfiledata.addElement(rawLine);
				}
			}catch (IOException e)
			{
	            throw new ConnectorInstallerException (RB.getString (this, "ConnectorInstaller.LoadFileErr", apacheWS.getConfLocation()));
			}finally{
				try
				{
					if(reader!= null) reader.close();
				}catch(IOException e)
				{}
			}
		}
		
		return entryFound;
	}

	/**
	 * Replaces httpd.conf with the contents of filedata, written in UTF-8.
	 */
	private void writeApacheFile() throws ConnectorInstallerException {
		PrintWriter writer = null;
		try {
		    writer = new PrintWriter(new BufferedWriter(
		       new OutputStreamWriter(new FileOutputStream(httpdFile),StandardCharsets.UTF_8)));

		    for (int i = 0; i < filedata.size(); i++) {

		        // Only elements whose runtime class is exactly java.util.Vector are flattened one
		        // string per line; everything else is cast to String.
		        if (filedata.elementAt(i).getClass().toString().equalsIgnoreCase("class java.util.Vector")) {
		            Vector v = ((Vector) filedata.elementAt(i));

		            for (int k = 0; k < v.size(); k++) {
		                writer.println((String) v.elementAt(k));
		            }
		        }
			else {writer.println((String) filedata.elementAt(i));}
		    }
		    if (writer.checkError()) throw new IOException(httpdFile.getPath());
		    CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", httpdFile));
		} catch (IOException e) {
		   	throw new ConnectorInstallerException ( RB.getString( this, "ConnectorInstaller.CommitFileErr", httpdFile));
		} finally {
			try{	writer.close();	} 	catch (Exception e) {}
		}
	}

	/**
	 * Works like writeApacheFile, but writes vhostfiledata to the site's own file at
	 * apacheWS.getConfLocation().
	 */
	private void writeVHostsFile() throws ConnectorInstallerException
	{
		PrintWriter writer = null;
		try
		{
			writer = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(apacheWS.getConfLocation()), StandardCharsets.UTF_8)));

			for (int i = 0; i < vhostfiledata.size(); i++)
			{
				if (vhostfiledata.elementAt(i).getClass().toString().equalsIgnoreCase("class java.util.Vector"))
				{
					Vector v = ((Vector) vhostfiledata.elementAt(i));
					
					for (int k = 0; k < v.size(); k++)
					{
						writer.println((String) v.elementAt(k));
					}
				}
				else {writer.println((String) vhostfiledata.elementAt(i));}
			}
		    
			if (writer.checkError()) throw new IOException(apacheWS.getConfLocation());
			CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile",  apacheWS.getConfLocation()));
		}catch (IOException e) {
		   	throw new ConnectorInstallerException (RB.getString( this, "ConnectorInstaller.CommitFileErr",  apacheWS.getConfLocation()));
		} finally {
			try{
				writer.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Copies file1 to file2 line by line using the platform default charset, ending each line with
	 * the platform line separator; does nothing if either argument is null or file1 does not
	 * exist; write errors are rethrown as IOException.
	 */
	private void createBackup(File file1, File file2) throws IOException
	{
		if (file1 == null || file2 == null) return;
		
		if (!file1.exists()) return;
		
		BufferedReader reader = null;
		PrintWriter writer = null;
		
		try
		{
			reader = new BufferedReader(new FileReader(file1));
			writer = new PrintWriter(new BufferedWriter(new FileWriter(file2)));

			String rawLine = null;
		    
		    while ((rawLine = reader.readLine()) != null)
		    {
		        writer.println(rawLine);
		    }
		    
		    if (writer.checkError()) throw new IOException(file2.getPath());

		}
		catch(IOException e)
		{
		   	throw e;
		}
		finally
		{
			// Either stream may still be null if opening failed; the resulting exception from
			// close is ignored.
			try{ reader.close(); } catch(Exception e) {}
			try{ writer.close(); } catch(Exception e) {}
		}
	}
}
