package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.launcher.JRunPumpStreamHandler;
import com.adobe.coldfusion.connector.logger.FileLogEventHandler;
import com.adobe.coldfusion.connector.logger.Logger;
import com.adobe.coldfusion.connector.logger.LoggerService;
import com.adobe.coldfusion.connector.util.FileUtils;
import com.adobe.coldfusion.connector.util.GeneralizedURLDecoder;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The cc utility class.
 *
 *
 */
public final class CIUtil {

  /**
   * Directory of the jar file.
   */
  private static String jarDir;

  /**
   * Name of jar file.
   */
  private static String jarFile = "wsconfig.jar";

  /**
   * jrunDir
   */
  private static String jrunDir;

  private static boolean isRunningDebugger = false;

  /**
   * Current event logger.
   */
  private static Logger logger;

  /**
   * Current log event handler.
   */
  private static FileLogEventHandler handler;

  /**
   * Flag indicating if log events should be sent to the console.
   */
  private static boolean logToStderr = false;

  /**
   * Initialize the jar file directory.
   */
  static {
    // Runs at class load so jarDir, jarFile and isRunningDebugger are known before any other
    // static method; logging here happens before createLogger, so logger is still null.
    getJarDir();
  }

  /**
   * Calls the system exit method.
   *
   * @param status the exit status.
   */
  public static void exit(int status) {
    System.exit(status);
  }

  /**
   * Returns the name of the jar file.
   *
   * @return Returns the name of the jar file.
   */
  public static String getJarFilename() {
    return jarFile;
  }

  /**
   * Gets the current working directory.
   *
   * @return Returns the path of the current working directory without a trailing pathseparator.
   */
  public static String getCurrentDir() {
    String currentDir = System.getProperty("user.dir");
    if (currentDir != null) {
      if (currentDir.endsWith(File.separator)) {
        currentDir = currentDir.substring(0, currentDir.length() - 1);
      }
    }
    return currentDir;
  }

  /**
   * Gets the path of the directory in which the jar file from which the starter code was loaded.
   *
   * @return Returns the path of the directory in which the jar file was loaded.
   */
  public static String getJarDir() {
    if (jarDir == null) {
      // The code source location is URL-encoded (spaces as %20), so it is decoded before being
      // used as a file path.
      jarDir = GeneralizedURLDecoder.decode(CIUtil.class.getProtectionDomain().getCodeSource().getLocation().getFile(), "UTF-8");

      // Either extension anywhere in the path counts as running from an archive.
      if (jarDir.lastIndexOf(".jar") >= 0 || jarDir.lastIndexOf(".zip") >= 0) {
        // When running out of a jar file.

        File file = new File(jarDir);
        // Need the directory portion of the jarFileName.
        jarDir = file.getParent();
        // Replaces the default jar name with the real archive name, which extractConnector then
        // opens.
        jarFile = file.getName();
        isRunningDebugger = false;
      } else {
        // Classes are loaded from the file system; look up the jar as a resource.
        URL url = CIUtil.class.getClassLoader().getResource(jarFile);

        if (url != null) {
          File file = new File(url.getFile());
          jarDir = file.getParent();
        } else {
          // No jar found as a resource: an empty jarDir makes getJRunDir walk parents of the
          // current directory's relative path.
          jarDir = "";
        }
        // Marks a run from loose classes; extractConnector then compares timestamps instead of
        // always extracting.
        isRunningDebugger = true;
      }
      logDebug(RB.getString(CIUtil.class, "CIUtil.DirIs", "jarDir", jarDir));
    }
    return jarDir;
  }

  /**
   * Gets the path of the wsconfig configuration directory, creating it if needed.
   *
   * @return Path of the wsconfig configuration directory
   */
  public static String getJRunDir() {
    if (jrunDir == null) {
      File file = new File(getJarDir());

      // The config directory sits three levels above the jar directory, e.g. jar dir
      // /cf/runtime/lib/wsconfig gives /cf/config/wsconfig; fewer than three parent levels throws
      // a NullPointerException.
      jrunDir = file.getParentFile().getParentFile().getParentFile() + File.separator + "config" + File.separator
              + "wsconfig";

      File wsConfigDir = new File(jrunDir);

      if (!wsConfigDir.isDirectory()) {
        // Only the last level is created; a missing parent makes mkdir fail and only an error is
        // logged, and the path is still returned.
        if (!wsConfigDir.mkdir()) {
          logError(RB.getString(CIUtil.class, "ConnectorInstaller.WriteDirErr", wsConfigDir.getPath()));
        }
      }
      logDebug(RB.getString(CIUtil.class, "CIUtil.DirIs", "jrunDir", jrunDir));
    }
    return jrunDir;
  }

  /**
   * Deletes the whole directory tree.
   *
   * @param dirFile
   */
  public static void deleteDir(File dirFile) {
    if (dirFile != null && dirFile.isDirectory()) {

      // Deletion is refused unless the path contains the wsconfig directory path, keeping
      // recursive deletes inside that tree.
      if (dirFile.getPath().indexOf(CIUtil.getJRunDir()) < 0) {
        logError(RB.getString(CIUtil.class, "ConnectorInstaller.DirNotFound", dirFile));
        return; // don't do anything.
      }

      File[] fileList = dirFile.listFiles();
      if (fileList != null) {
        int size = fileList.length;
        for (int i = 0; i < size; i++) {
          if (fileList[i].isDirectory()) {
            deleteDir(fileList[i]);
          } else {
            // A file that cannot be deleted is only logged, and the parent directory delete below
            // then fails as well.
            if (fileList[i].delete()) {
              if (Trace.ci) {
                Trace.trace(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteFile", fileList[i].getPath()));
              }
            } else {
              logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteFileErr", fileList[i].getPath()));
            }
          }
        }
      }

      // now delete parent directory
      if (dirFile.delete()) {
        logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteDir", dirFile.getPath()));
      } else {
        logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteDirErr", dirFile.getPath()));
      }
    }
  }

  /**
   * Makes a backup of the given file.
   *
   * @param path Full path including filename of the file to back up.
   *
   * @throws Exception
   */
  public static void backupFile(String path) throws Exception {
    // Picks the first unused numbered suffix: with file.1 and file.2 present the backup is file.3.
    int count = 1;
    String filePath = path + "." + count;
    File file = new File(filePath);

    while (file.exists()) {
      count = count + 1;
      filePath = path + "." + count;
      file = new File(filePath);
    }

    File origFile = new File(path);

    if (origFile.exists()) {
      // Original file exists so back it up.
      BufferedReader reader = null;
      PrintWriter writer = null;

      try {
        // Copies line by line, so line endings become the platform's and a missing final newline
        // is added.
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(origFile), StandardCharsets.UTF_8));
        writer = new PrintWriter(
                new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)));

        String line = null;

        while ((line = reader.readLine()) != null) {
          writer.println(line);
        }
        writer.flush();
      } catch (IOException e) {
        // Rethrow the exception
        throw e;
      } finally {
        // If opening the reader fails, reader is null and the close throws, which is swallowed
        // here, so the original IOException still propagates.
        try {
          reader.close();
        } catch (Exception ignore) {
          // Ignore.
        }
        try {
          writer.close();
        } catch (Exception ignore) {
          // Ignore.
        }
      }
    }
  }

  /**
   * Makes a backup of the given directory and its contents. The path of the new backup directory fmt is Parent +
   * File.separator + "backup" + File.separator + origFileName + "." + count (ex. if origFile is "C:\static\scall"
   * then backup Path is "C:\static\backup\scall{.count}"
   *
   * @param origFile The directory to back up.
   *
   * @throws IOException
   */
  public static void backupDir(File origFile) throws IOException {
    if (origFile == null) {
      return;
    }

    int count = 1;
    String backupPath = null;
    File backupDir = null;
    String origFileName = origFile.getName();

    // A path with no parent component returns without any backup.
    String origFileParentPath = origFile.getParentFile() == null ? null : origFile.getParentFile().getCanonicalPath();

    if (origFileParentPath == null) {
      return; // no parent directory
    }

    backupDir = new File(origFileParentPath + File.separator + "backup" + File.separator);
    if (!backupDir.exists()) {
      backupDir.mkdirs();
    }
    backupDir.setWritable(true);
    // Backups for all siblings share one backup directory, numbered per name like backupFile.
    backupPath = backupDir.getCanonicalPath() + File.separator + origFileName;

    String filePath = backupPath + "." + count;

    File file = new File(filePath);

    while (file.exists()) {
      count = count + 1;
      filePath = backupPath + "." + count;
      file = new File(filePath);
    }

    if (origFile.exists()) {
      FileUtils.copyDir(origFile, file); // copy the contents to the new backup location
    }

  }

  /**
   * Quotes a file path. If running on Windows, the path will be quoted if it contains spaces.
   *
   * @param path The path to quote.
   *
   * @return The original string if it's not Windows or the string is already quoted or no spaces; otherwise it returns
   * the quoted string.
   */
  public static String quotePath(String path) {
    if (File.separatorChar == '\\') {
      // An empty path throws StringIndexOutOfBoundsException here.
      if (path.charAt(0) != '"') {
        // Path is not quoted check if it needs to be.
        if (path.indexOf(' ') >= 0) {
          path = '"' + path + '"';
        }
      }
    }
    return path;
  }

  /**
   * Unquotes a file path and returns the unquoted string. On Windows, if the path is quoted, the quotes will be removed.
   *
   * @param path The path to unquote.
   *
   * @return The unquoted file path.
   */
  public static String unquotePath(String path) {
    if (File.separatorChar == '\\') {
      // A single-character path of one quote becomes an empty string.
      if (path.charAt(0) == '"' && path.charAt(path.length() - 1) == '"') {
        path = path.substring(1, path.length() - 1);
      }
    }
    return path;
  }

  /**
   * Removes quotes from beginning and end of the String.
   */
  public static String unquoteString(String value) {
    // The length check keeps a lone quote character unchanged.
    if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
      value = value.substring(1, value.length() - 1);
    }
    return value;
  }

  /**
   * Gets the canonical path from the given file object, or the absolute path if that fails.
   *
   * @param file File to get the path from.
   *
   * @return The path for the file.
   */
  public static String getPath(File file) {
    String filePath = "";
    try {
      filePath = file.getCanonicalPath();
    } catch (IOException e) {
      filePath = file.getAbsolutePath();
    }
    return filePath;
  }

  /**
   * Extracts a file from the jar directory file to the target directory.
   *
   * @param connectorFileName Name of the file to extract.
   * @param targetPathName     Pathname of the output file.
   * @param useJarVersionAlways User the file in the jar version
   *
   * @return True if the target file was created.
   *
   * @throws IOException If the file could not be extracted.
   */
  static boolean extractConnector(String connectorFileName, String targetPathName, boolean useJarVersionAlways)
          throws IOException {
    boolean extractFile = false;

    String connectoJarFullPath = getJarDir() + File.separator + jarFile;
    File queryTo = new File(connectoJarFullPath);
    File target = new File(targetPathName);
    JarUtils jarUtils = new JarUtils(connectoJarFullPath);

    // && binds before ||, so an older target always triggers extraction; forced extraction applies
    // only when running from a jar. A missing target has lastModified 0 and is extracted.
    if (useJarVersionAlways && !isRunningDebugger
            || target.lastModified() < jarUtils.getLastModified(connectorFileName)) {

      jarUtils.extractToFile(connectorFileName, targetPathName);
      CIUtil.makeExecutable(targetPathName);
      CIUtil.logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.CreateFile", targetPathName));
      extractFile = true;
    } else {
      if (Trace.ci) {
        Trace.trace(RB.getString(CIUtil.class, "CI.FileNotExtracted", targetPathName, connectorFileName, queryTo));
      }
    }
    return extractFile;
  }

  /**
   * Creates the logger for logging cc tool events.
   *
   * @param showOnStderr Indicates whether to show the events written to the log on stderr.
   * @param message Initial log message.
   */
  static void createLogger(boolean showOnStderr, String message) {
    try {
      logger = new LoggerService();
      logger.setDebugEnabled(false);
      logger.setInfoEnabled(true);
      logger.setWarningEnabled(true);
      logger.setErrorEnabled(true);

      handler = new FileLogEventHandler();
      String filename = CIUtil.getJRunDir() + File.separator + "wsconfig.log";
      handler.setFilename(filename);
      logger.addLogEventHandler(handler);

      // A null message throws here and is caught below, leaving the logger created but logToStderr
      // unchanged.
      if (message.length() > 0) {
        logger.logInfo(message);
      }

      logToStderr = showOnStderr;
    } catch (Exception ex) {
      // A failure here is logged through the very logger that may not have been set up.
      logDebug(ex.getMessage());
    }
  }

  /**
   * Logs a message with the debug severity level.
   *
   * @param message The message to log.
   */
  static void logDebug(String message) {
    logDebug(message, null);
  }

  /**
   * Logs a message with the debug severity level.
   *
   * @param message The message to log.
   * @param t An optional Throwable to include in the log file.
   */
  static void logDebug(String message, Throwable t) {

    if (logger != null) {
      logger.logDebug(message, t);
      logger.flush();
    }
    // With logToStderr set and no logger this throws NullPointerException; debug output goes to
    // stderr only when debug is enabled.
    if (logToStderr && logger.isDebugEnabled()) {
      System.err.println(message);
    }
  }

  /**
   * Logs a message with the error severity level.
   *
   * @param message The message to log.
   */
  static void logError(String message) {
    logError(message, null);
  }

  /**
   * Logs a message with the error severity level.
   *
   * @param message The message to log.
   * @param t An optional Throwable to include in the log file.
   */
  static void logError(String message, Throwable t) {

    if (logger != null) {
      logger.logError(message, t);
    }
    if (logToStderr) {
      System.err.println(message);
    }
  }

  /**
   * Logs a message with the informational severity level.
   *
   * @param message The message to log.
   */
  static void logInfo(String message) {

    if (logger != null) {
      logger.logInfo(message);
    }
    if (logToStderr) {
      System.err.println(message);
    }
  }

  /**
   * Logs a message with the warning severity level.
   *
   * @param message The message to log.
   */
  static void logWarning(String message) {

    if (logger != null) {
      logger.logWarning(message);
    }
    if (logToStderr) {
      System.err.println(message);
    }
  }

  /**
   * Enables or disables debug evnents.
   *
   * @param enabled The value indicating whether debug events will be logged.
   */
  static void setDebugEnabled(boolean enabled) {

    if (logger != null) {
      logger.setDebugEnabled(enabled);
    }
  }

  /**
   * Gets a value indicating whether debug events will be logged.
   *
   * @return True if debug events will be logged.
   */
  public static boolean isDebugEnabled() {

    if (logger != null) {
      return logger.isDebugEnabled();
    }
    return false;
  }

  /**
   * Makes a well know UNIX file executable
   *
   * @param filename The path to the file to make executable.
   *
   */

  public static void makeExecutable(String filename) {
    // If the file.separator char is / then this is a UNIX platform
    if (File.separatorChar == '/') {
      // Set directly rather than through chmod, whose command line a space in the name would split.
      new File(filename).setExecutable(true, false);
      logDebug("Set permission to execute on " + filename);
    }
  }

  /**
   * Makes a well know UNIX file w/rt/exec
   *
   * @param filename The path to the file to make executable.
   *
   */

  public static void makeExecutableAndWritable(String filename) {
    // If the file.separator char is / then this is a UNIX platform
    if (File.separatorChar == '/') {
      File file = new File(filename);
      file.setReadable(true, false);
      file.setWritable(true, false);
      file.setExecutable(true, false);
      logDebug("Set permission to 777 on " + filename);
    }
  }

  /**
   * Executes a command.
   *
   * @param command The command to execute.
   * @param error Unused.
   *
   * @return Returns the exit value of the process, or -1 if it could not be run.
   */
  public static int exec(String command, boolean error) {
    int returnVal = -1;
    logDebug(RB.getString(CIUtil.class, "CIUtil.Exec", command));

    try {
      Process process = null;
      JRunPumpStreamHandler pumpHandler = null;

      // Process output goes to the log file when one exists and console echo is off; otherwise the
      // handler's default is used.
      if (logger != null && !logToStderr) {
        pumpHandler = new JRunPumpStreamHandler(logger);
      } else {
        pumpHandler = new JRunPumpStreamHandler();
      }
      process = Runtime.getRuntime().exec(command);
      pumpHandler.setProcessOutputStream(process.getInputStream());
      pumpHandler.setProcessErrorStream(process.getErrorStream());
      pumpHandler.start();

      try {
        // An interrupt leaves returnVal at -1, which is then logged as a failed command.
        process.waitFor();
        returnVal = process.exitValue();
      } catch (InterruptedException e) {
      }
    } catch (IOException e) {
      logError(RB.getString(CIUtil.class, "CIUtil.ExecIOException", command, e.getMessage()), e);
    }

    // Any nonzero result, including -1 for a command that could not start, is logged as an error.
    if (returnVal != 0) {
      logError(RB.getString(CIUtil.class, "CIUtil.ExecError", command, String.valueOf(returnVal)));
    }

    return returnVal;
  }

  /**
   * Executes a command.
   *
   * @param command The command to execute.
   *
   * @return Returns the exit value of the process, or -1 if it could not be run.
   */

  public static int exec(String command) {
    return exec(command, true);
  }
}
