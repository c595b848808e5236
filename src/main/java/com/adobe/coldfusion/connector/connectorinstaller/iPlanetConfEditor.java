/*
 * Edits a Sun/iPlanet-style object configuration file held in memory as a Vector of lines.
 * readFile must run first: it loads the file, drops every connector entry it recognizes (jk_init
 * Init lines, the jknsapi object, and NameTrans lines naming jknsapi or mapping /cf_scripts), and
 * records anchor lines. insert then places fresh connector lines relative to those anchors and
 * rewrites the file. remove rewrites the already filtered buffer, which is what deletes the old
 * entries. writeFile replaces the whole file with the buffer.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

class iPlanetConfEditor
{
  private File m_confFile;
  /**
   * Working copy of the file, one String per line, with object-body lines stored trimmed; its
   * capacity starts at 50 and grows by 25.
   */
  private Vector m_data;
  private boolean bIsCF;
  private boolean bRemoveCF;

  /**
   * Last non-connector Init line kept by readFile; insert adds the load-modules and jk_init lines
   * right after it. It stays empty until an Init line is seen.
   */
  private String lastInitLine = "";
  /**
   * The opening line of the default object exactly as read; insert finds it by equality to place
   * its NameTrans lines just after it.
   */
  private String defaultObjectLine = "";
  private String lastPathCheckLine = "";
  private String findIndexPathCheckLine;
  private String indexNames;
  private String lastObjectTypeLine = "";
  private String servletMappingLine = "";

  /**
   * Parent directory of the shlib named by the connector's load-modules line, set by readFile;
   * remove returns it, and it stays null if no such line was read.
   */
  private File jrunDir;

  private final String JRUN_COMMENT = "#JRun ";

  public iPlanetConfEditor(File confFile, boolean isCF) throws ConnectorInstallerException
  {
    // A null or missing file is rejected here, so later reads and writes can assume the path
    // existed at construction.
    if(confFile == null || !confFile.exists())
      throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound", confFile));

    m_confFile = confFile;
    m_data = new Vector(50, 25);
    bIsCF = isCF;
  }


  /**
   * Removes all JRun entries
   * @return parent directory of JRun files
   * @exception IOException
   * @exception ConnectorInstallerException
   */
  public File remove() throws IOException, ConnectorInstallerException
  {
    // Nothing is deleted here: readFile already left the connector lines out of m_data, so writing
    // the buffer back removes them from the file.
    writeFile();
    CIUtil.logDebug(RB.getString(this, "CI.RemoveConfig", "sunJWS", m_confFile));
    return jrunDir;
  }

  /**
   *  Adds the config items.
   *
   */

  public void insert(OrderedProperties props, Vector propOrder) throws IOException, ConnectorInstallerException {

    boolean bWrite = false;

    // The two branches are exclusive: when a default object was found, only the NameTrans lines
    // and the jknsapi object are added; otherwise only the Init lines are.
    if (defaultObjectLine.length() > 0) {

      //Insert the pfx2dir line
      int insertPos = m_data.indexOf(defaultObjectLine);

      if (insertPos >= 0) {

        ObjLineProperties olp = new ObjLineProperties();
        olp.put("from", "/cf_scripts");
        // Backslashes in the directory become forward slashes, e.g. C:\cf\scripts becomes
        // C:/cf/scripts.
        olp.put("dir", props.getProperty("CfscriptsDir").replaceAll("\\\\", "/"));
        m_data.insertElementAt("NameTrans fn=\"pfx2dir\" " + olp.toString(), insertPos + 1);

        // add the list of extensions
        for (int i = 0; i < propOrder.size(); ++i) {
          ObjLineProperties olp2 = new ObjLineProperties();
          olp2.put("from", propOrder.elementAt(i));
          olp2.put("name", "jknsapi");
          // Every extension is inserted into the same slot just after the object line, pushing
          // earlier ones down, so they end up in reverse order above the pfx2dir line. With
          // propOrder [*.cfm, *.cfc] the lines read: object, *.cfc, *.cfm, pfx2dir.
          m_data.insertElementAt("NameTrans fn=\"assign-name\" " + olp2.toString(), insertPos + 1);
        }

        ObjLineProperties olp3 = new ObjLineProperties();
        olp3.put("worker", props.getProperty("worker"));

        // The jknsapi object that the assign-name lines route to is appended at the end of the
        // file and names the worker taken from props.
        m_data.addElement("<Object name=\"jknsapi\">");
        m_data.addElement("Service fn=\"jk_service\" method=\"*\" " + olp3.toString());
        m_data.addElement("</Object>");

        bWrite = true;
      }

    } else {

      // add Init lines for JRun connector
      int insertPos = m_data.indexOf(lastInitLine);

      if (insertPos >= 0) {

        String shl = props.getProperty("shlib");
        String worker_file = props.getProperty("worker_file");
        String log_level = props.getProperty("log_level");
        String log_file = props.getProperty("log_file");
        String shm_file = props.getProperty("shm_file");
	
        if (File.separatorChar == '\\') {
          shl = FileUtils.normalizeSeparator(shl);
          worker_file = FileUtils.normalizeSeparator(worker_file);
          log_file = FileUtils.normalizeSeparator(log_file);
          shm_file = FileUtils.normalizeSeparator(shm_file);
        }


        // add jk_init to load-modules
        ObjLineProperties olp = new ObjLineProperties();
        olp.put("shlib", shl);
        olp.put("funcs", props.getProperty("funcs", "jk_init,jk_service"));

        m_data.insertElementAt("Init fn=\"load-modules\" " + olp.toString(), insertPos + 1);

        // add jk_init
        olp = new ObjLineProperties();
        olp.put("fn", props.getProperty("fn", "jk_init"));
        olp.put("worker_file", worker_file);
        olp.put("log_level", log_level);
        olp.put("log_file", log_file);
        olp.put("shm_file", shm_file);

        // Placed at insertPos + 2 so it follows the load-modules line just inserted, keeping
        // module loading ahead of jk_init.
        m_data.insertElementAt("Init " + olp.toString(), insertPos + 2);

        bWrite = true;
      }

    } // end else

    // The file is rewritten only when an anchor was found, so a miss leaves it untouched.
    if (bWrite) {
      writeFile();
      CIUtil.logDebug(RB.getString(this, "CI.AddConfig", "sunJWS", m_confFile));
    }

  }


  /**
   * loads config file to m_data and normalizes the format
   */
  public boolean readFile() throws IOException
  {
    // Becomes true once any connector entry is seen and skipped, telling the caller the file
    // already held connector configuration.
    boolean bFound = false;

    CIUtil.logDebug(RB.getString(this, "CI.ParseConfig",  "sunJWS", m_confFile));

    BufferedReader reader = new BufferedReader(new FileReader(m_confFile));
    String line = null;

    try {

      while ((line = reader.readLine()) != null) {

        if (line.startsWith("Init")) {

          // <init> lines
          ObjLineProperties olp = new ObjLineProperties();
          // Drops the leading Init keyword so only the name=value pairs are parsed.
          olp.fromString(line.substring(4, line.length()));

          String fn = olp.getProperty("fn", "");
          if (fn.equals("load-modules")) {
            String funcs = olp.getProperty("funcs");
            // A load-modules line that loads jk_init belongs to the connector: it is dropped, and
            // the parent of its shlib path is kept as jrunDir.
            if (funcs != null && funcs.indexOf("jk_init") >= 0) {
              bFound = true;
              jrunDir = new File(olp.getProperty("shlib"));
              jrunDir = jrunDir.getParentFile();
              continue;
            } else {
              // Non-connector Init lines fall through to the addElement at the end of the loop and
              // are kept.
              lastInitLine = line;
            }
          } else if (fn.equals("jk_init")) {
            bFound = true;
            continue;
          } else {
            lastInitLine = line;
          }

        }  else if(line.trim().startsWith("<")) {

          // <object> lines
          String trimLine = line.trim();
          String objLine = trimLine.substring(1, trimLine.length()).trim();
          if (objLine.toLowerCase().startsWith("object")) {
            // Strips the leading "object" and the trailing '>' and takes the text after the first
            // '='. For <Object name="default"> this yields "default" once the quotes are removed.
            StringTokenizer st = new StringTokenizer(objLine.substring(6, objLine.length() - 1), "=");
            st.nextToken();
            String tempStr = st.nextToken().trim();
            if(tempStr.startsWith("\"") && tempStr.endsWith("\""))
               tempStr = tempStr.substring(1, tempStr.length() -1);
            String objName = tempStr;

	        // The opening line of a jknsapi object is left out so that the whole object disappears
	        // from the buffer.
	        if (!objName.equals("jknsapi"))
                m_data.addElement(line);

            // Reads the object body up to its closing line, trimming each body line before it is
            // stored.
            while ((line = reader.readLine()) != null && line.toLowerCase().indexOf("</object>") < 0) {

              line = line.trim();

              if (objName.equals("default")) {

                // default object
                if (defaultObjectLine.length() == 0) {
                  // On the first body line, the last stored element is this object's opening line,
                  // and it is saved once as the anchor for insert; an empty default object never
                  // sets it.
                  defaultObjectLine = (String) m_data.lastElement();
                }

                if (line.toLowerCase().startsWith("nametrans")) {

                  if (line.indexOf(" ") >= 0) {

                    ObjLineProperties olp = new ObjLineProperties();
                    // Parses from the first space, which skips the NameTrans keyword.
                    olp.fromString(line.substring(line.indexOf(" "), line.length()));

                    if (olp.getProperty("name", "").equals("jknsapi")) {
                      bFound = true;
                      continue;
                    }

                    // Only the connector's assign-name NameTrans lines, which name jknsapi, are
                    // dropped; the server owner's stay.
                    if (olp.getProperty("fn", "").equals("assign-name")
                        && olp.getProperty("name", "").equals("jknsapi")) {
                      bFound = true;
                      continue;
                    }

                    // The /cf_scripts pfx2dir mapping belongs to the connector and is dropped so
                    // that insert can add a fresh one.
                    if (olp.getProperty("fn", "").equals("pfx2dir") &&
                        olp.getProperty("from", "").equals("/cf_scripts")) {
                      bFound = true;
                      continue;
                    }

                  }

                }


              } else if (objName.equals("jknsapi")) {

                // jknsapi object
                bFound = true;
                continue;

              }

              m_data.addElement(line);

            } // while reading obj lines

            // The closing line is normally added at the end of the outer loop; a jknsapi object's
            // closing line is dropped along with its body.
            if (line.toLowerCase().startsWith("</object>") && objName.equals("jknsapi"))
               continue;
          }
        }
        m_data.addElement(line);
      }
    }
    catch(IndexOutOfBoundsException e) {
      // When a substring call fails on a malformed line, the line's text is traced if ci tracing
      // is on, and the exception is rethrown.
      if (Trace.ci && line != null) {
        Trace.trace("parse error in line: " + line);
      }
      throw e;
    }

    try {
      reader.close();
    } catch (IOException ie) {
      CIUtil.logDebug(ie.getMessage());
    }

    return bFound;
  }

  /**
   * update the conf file with the current settings
   */
  void writeFile() throws IOException
  {
    // FileWriter truncates the file, so the whole buffer is written back line by line in place of
    // the original.
    PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(m_confFile)));

    for (int i = 0; i < m_data.size(); i++)
      writer.println((String)m_data.elementAt(i));

    writer.close();

    // An extra removal message is logged only when bRemoveCF is set.
    if (bRemoveCF)
      CIUtil.logDebug(RB.getString(this, "CI.RemoveConfigForCF5", "sunJWS", m_confFile));

    CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", m_confFile));
  }


}
