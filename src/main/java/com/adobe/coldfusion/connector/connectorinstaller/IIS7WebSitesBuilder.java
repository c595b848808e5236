/*
 * Reads IIS 7+ site information from fixed-name text files in the Java temp directory, after
 * running the appcmd helper where needed. readIISSites parses the IISSites file, one site per
 * line, into WebSite objects that have non-empty bindings. getSiteStatus runs the helper with
 * -isConfigured for one site, then looks in the ISSite file for the isapi_redirect.dll line to
 * tell whether this install or another one owns the connector. isSiteConfigured reads that same
 * ISSite file without running anything.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IIS7WebSitesBuilder {

	/**
	 * 
	 * @return ArrayList containing all the IIS 7.x sites
	 */

	static ArrayList readIISSites() {
		
		String tmpDir = System.getProperty("java.io.tmpdir");
		String dirpath = tmpDir + File.separator + "IISSites";
		File tempFile = new File(dirpath);
		String siteName = null, siteId = null, bindings = null;
		ArrayList webSites = new ArrayList();

		try {
			FileInputStream fis = new FileInputStream(tempFile);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(bis));
			String line;
			while ((line = br.readLine()) != null) {
				siteName = null; siteId = null; bindings = null;
				int i, length = line.length();
				// A token is a double-quoted, single-quoted or bare run of characters, and it must
				// be followed by whitespace, so a last token with no trailing space is never
				// matched.
				Matcher matcher = Pattern.compile(
						"((\"[^\"]+?\")|('[^']+?')|([^\\s]+?))\\s++").matcher(
						line);
				// i is a character offset, not a token count: a token is tried wherever the region
				// starts, and after a match i jumps past it (the -1 offsets the loop's i++).
				for (i = 0; i < length; i++) {
					matcher.region(i, length);
					if (matcher.lookingAt()) {
						String arg = matcher.group(1);
						if ((arg.startsWith("\"") && arg.endsWith("\""))
								|| (arg.startsWith("'") && arg.endsWith("'"))) {
							arg = arg.substring(1, arg.length() - 1);
						}
						if (i == 5) {
							siteName = arg;
						}
						i += matcher.group(0).length() - 1;
					}
				}
				// Everything after the first '(' is kept; with no '(' indexOf gives -1, so the
				// whole line is used.
				String subString = line.substring(line.indexOf("(") + 1);
				if (subString != null && subString.indexOf("id:") != -1) {
					String[] array = subString.split(",");
					if (array == null || array.length == 0) {
						continue;
					}
					for (i = 0; i < array.length; i++) {
						String arg = array[i];
						if (arg != null && arg.indexOf("id:") != -1) {
							siteId = arg.substring("id:".length());
						} else if (arg != null
								&& arg.indexOf("bindings:") != -1) {
							bindings = arg.substring(
									arg.indexOf(":") + 1);
						}
					}
				}
				// siteId, siteName and bindings are reset for each line, so a line that lacks
				// them adds nothing.
				if (bindings != null && !bindings.equals(""))
					webSites.add(new WebSite(siteId,siteName,bindings));
			}
			br.close();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return webSites;

	}

	/**
	 * 
	 * @param siteArg
	 * @return the connector status of the given site
	 */
	public static IISWebSiteStatus getSiteStatus(String siteArg) {
		// UNCONFIGURED results when the helper cannot start, exits non-zero or is interrupted, and
		// also when the ISSite file is missing or has no isapi_redirect.dll line.
		String appCmdExe = null;
		if (Win32Handler.appCmdExePath != null)
			appCmdExe = Win32Handler.appCmdExePath;
		else
			appCmdExe = "ExecuteAppCmd.exe";
		Runtime rt = Runtime.getRuntime();
		String command[] = { appCmdExe, "-isConfigured", siteArg };
		try {
			Process pr = rt.exec(command);
			if (pr.waitFor() != 0) {
				CIUtil.logDebug("Error while instaconfiguring connector on IIS. Make sure you have administrator privileges");
				System.out.println("Error while instaconfiguring connector on IIS. Make sure you have administrator privileges");
				return IISWebSiteStatus.UNCONFIGURED;
			}
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
			return IISWebSiteStatus.UNCONFIGURED;
		}
		String tmpDir = System.getProperty("java.io.tmpdir");
		String dirpath = tmpDir + File.separator + "ISSite";
		File tempFile = new File(dirpath);

		BufferedReader fr = null;
	
		try {
			final String connFile = "isapi_redirect.dll";
			final String jrpath=CIUtil.getJRunDir();
			fr = new BufferedReader(new FileReader(tempFile));
			String line = null;
			while ((line = fr.readLine()) != null) {
				if(line.contains(connFile))
				{
					try{
						// The path is the second double-quoted value on the line (split piece 3),
						// taken two levels up: X\a\b\isapi_redirect.dll gives X\a, which must
						// equal the JRun directory for CONFIGURED. Too few quotes throw an index
						// error that the outer catch turns into UNCONFIGURED, while a null pointer
						// here ends as CONFIGURED_OTHER.
						final String extPath = (new File(line.split("\"")[3])).getParentFile().getParent();
						//connector configured on same coldfusion instance
						if(jrpath.equals(extPath))
						{
							return IISWebSiteStatus.CONFIGURED;
						} 	
					} catch (NullPointerException npe) {					
					}
					// Only the first line that mentions the dll decides the result.
					return IISWebSiteStatus.CONFIGURED_OTHER;
				}
			}
		} catch (Exception ie) {
			return IISWebSiteStatus.UNCONFIGURED;
		} finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {}			
		}
		return IISWebSiteStatus.UNCONFIGURED;
	}

	/**
	 * True if any line of the ISSite file contains "jakarta"; a missing or unreadable file gives
	 * false. Nothing is run here, so the file is read as it stands; IISWebSites runs the helper
	 * with -isConfigured just before calling this.
	 */
	public static boolean isSiteConfigured() {
		String tmpDir = System.getProperty("java.io.tmpdir");
		String connFile = "jakarta";
		String dirpath = tmpDir + File.separator + "ISSite";
		File tempFile = new File(dirpath);

		BufferedReader fr = null;
		
		try {
			fr = new BufferedReader(new FileReader(tempFile));
			String line = null;
			while ((line = fr.readLine()) != null) {
				if(line.contains(connFile))
					return true;
			}
			return false;
		} catch (IOException ie) {
			return false;
		}
		finally {
			try {
				if (fr != null) {
					fr.close();
				}
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Parses the IISSites file and discards the result; a missing file only prints a stack trace.
	 */
	public static void main(String[] args) {
		readIISSites();
	}

}
