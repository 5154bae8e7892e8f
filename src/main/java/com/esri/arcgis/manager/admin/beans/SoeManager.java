/*
 * Manages server object extension jars kept in a directory that is resolved once, at class load,
 * from an install location. The class lists those jars with their registration state, registers a
 * jar and extracts matching entries into an install subdirectory, and unregisters a jar and
 * deletes those entries. Each public operation takes the first principal of the current
 * access-control Subject and opens a ServerConnection with its credentials. It then launches a
 * child command built from the static baseCommand plus an operation argument, the credentials and
 * the jar name, and reads the child's stdout and stderr on two StreamReader threads. The static
 * paths, the last launched process and the public stopRequested flag are shared by every call;
 * connections are released in finally blocks.
 */
package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.manager.ManagerException;
import com.esri.arcgis.manager.admin.ExtensionInfo;
import com.esri.arcgis.manager.admin.ExtensionModule;
import com.esri.arcgis.manager.server.ManagerConfig;
import com.esri.arcgis.manager.server.auth.ArcGISServerPrincipal;
import com.esri.arcgis.server.IEnumServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectExtensionType;
import com.esri.arcgis.server.IServerObjectExtensionType3;
import com.esri.arcgis.server.IServerObjectExtensionType3Proxy;
import com.esri.arcgis.server.ServerConnection;
import com.esri.arcgis.server.ServerObjectAdmin;
import com.esri.arcgis.system.IPropertySet;
import com.esri.arcgis.system.PropertySet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

/**
 * SOE Manager bean implementation
 *
 */
public class SoeManager implements SoeManagerMBean {

  /**
   * Table of messages, arguments and names that the rest of the class reads by index. Each entry
   * is built during class initialization through xorToChars and then xorToString. It must be
   * declared before the static block, because static initializers run in source order and that
   * block reads entries 11, 22 and 23.
   */
  private static final String[] encodedStrings =
  {
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars("")),
    xorToString(xorToChars(""))
  };

  /**
   * Shared with StreamReader threads through getLogger().
   */
  private static Logger logger = Logger.getLogger(SoeManager.class.getName());
  /**
   * soeDir, installDir and baseCommand are assigned once, in the static block, and read by every
   * operation afterwards.
   */
  private static String soeDir = null;
  private static String installDir = null;
  private static String baseCommand = null;

  /**
   * Each operation replaces this with its own child process before attaching readers to that
   * child's streams.
   */
  private static Process process = null;
  /**
   * Checked by the listing, extraction, deletion and lookup loops so that they stop early; nothing
   * in this class sets it.
   */
  public static boolean stopRequested = false;

  // Initialize the locations of stuff
  static {
    // Taken from the environment variable named by encodedStrings[11]; when that variable is
    // absent or empty, a fixed path is used instead and made absolute only if it exists on disk.
    installDir = System.getenv(encodedStrings[11]);

    if ((installDir == null) || (installDir.length() == 0)) {
      installDir = xorToString(xorToChars(""));
      File installDirFile = new File(installDir);
      if (installDirFile.exists()) {
        installDir = installDirFile.getAbsolutePath();
      } else {
        logger.info(xorToString(xorToChars("")));
      }
    }

    logger.info(xorToString(xorToChars("")) + installDir);

    // The extension jar directory is installDir plus three fixed segments; if that directory does
    // not exist, a fixed fallback path is used instead.
    soeDir = installDir + File.separator + xorToString(xorToChars("")) + File.separator + xorToString(xorToChars("")) + File.separator + xorToString(xorToChars("")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    File soeFile = new File(soeDir);

    if (soeFile.exists()) {
      soeDir = soeFile.getAbsolutePath();
    } else {
      soeDir = xorToString(xorToChars(""));
    }
    logger.info(xorToString(xorToChars("")) + soeDir);

    // set the base command line
    String jvmDir = ManagerConfig.getProperty(xorToString(xorToChars("")));

    // Starts empty and is then extended, so the two platform branches share the same trailing part
    // appended afterwards.
    baseCommand = ""; //$NON-NLS-1$

    // The platform test checks whether the system property named by encodedStrings[23],
    // lowercased, contains encodedStrings[22]. quoteArgument and createProcess repeat the same
    // test, so command building, quoting and launching always agree.
    if (System.getProperty(encodedStrings[23]).toLowerCase().indexOf(encodedStrings[22]) >= 0) { //$NON-NLS-1$
      baseCommand += ""; //$NON-NLS-1$
      baseCommand += jvmDir;
      baseCommand += ""; //$NON-NLS-1$
      baseCommand += xorToString(xorToChars("")); //$NON-NLS-1$
      baseCommand += ""; //$NON-NLS-1$
      baseCommand += soeDir + File.separator + xorToString(xorToChars("")); //$NON-NLS-1$
    } else {
      baseCommand += jvmDir;
      baseCommand += xorToString(xorToChars(""));  //$NON-NLS-1$
      baseCommand += xorToString(xorToChars("")); //$NON-NLS-1$
    }

    // Common tail of the command; each operation appends its own argument string, the credentials
    // and the jar name after it.
    baseCommand += xorToString(xorToChars("")); //$NON-NLS-1$

    logger.info(xorToString(xorToChars("")) + baseCommand);
  }

  /**
   * For each jar accepted by JarFileFilter (a .jar suffix in any case, not starting with arcgis_
   * or json.jar), this runs the child with operation argument encodedStrings[3] and takes the
   * extension names the child prints. A jar becomes REGISTERED, with details from getSOEInfo, if
   * isSOEAdded confirms at least one of its names; otherwise it is UNREGISTERED. Any exception is
   * logged and the jars gathered so far are returned.
   */
  public List<ExtensionModule> getSOEJars() {

    ExtensionModule jarmdl;
    List<ExtensionModule> jarList = new ArrayList<ExtensionModule>();
    ServerConnection conn = null;
    try {

      // With no Subject on the calling context, the next line throws a NullPointerException; the
      // catch below logs it and an empty list is returned.
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      conn = new ServerConnection();
      conn.connect(principal.getHostname(),
          principal.getDomain(),
          principal.getUsername(),
          principal.getPassword());

      ServerObjectAdmin soAdmin = new ServerObjectAdmin(conn.getServerObjectAdmin());

      // read all the jar files from the SOE jars directory
      FilenameFilter jarFileFilter = new JarFileFilter(this);
      // File.list returns null when the directory is missing or unreadable, which the check below
      // treats the same as an empty directory.
      String[] soeFiles = (new File(soeDir)).list(jarFileFilter);

      if ((soeFiles != null) && (soeFiles.length > 0)) {

        for (String jarFile : soeFiles) {

          // The domain falls back to the host name when it is null or empty; for example, host
          // srv1 with domain "" passes srv1 twice.
          process = createProcess(baseCommand + encodedStrings[3] + principal.getHostname()
              + ' ' + (((principal.getDomain() != null) && (!principal.getDomain().equals("")))   //$NON-NLS-1$
              ? principal.getDomain()
              : principal.getHostname())
              + ' '
              + ' '
              + principal.getUsername()
              + ' '
              + principal.getPassword()
              + ' '
              + quoteArgument(jarFile));

          // start the stream reader threads for stdout and stderr
          StreamReader stdErrorStreamReader = new StreamReader(process.getErrorStream(), encodedStrings[2]);
          // Both pipes are drained concurrently so that the child cannot block on a full output
          // buffer.
          StreamReader stdStreamReader = new StreamReader(process.getInputStream(), encodedStrings[1]);
          stdErrorStreamReader.start();
          stdStreamReader.start();

          // wait for the child process to quit and its output to be read
          process.waitFor();
          // Joining after waitFor guarantees that the buffers hold the complete output, and makes
          // the readers' writes visible, before they are read below.
          stdErrorStreamReader.join();
          stdStreamReader.join();

          // log the stream output
          if (stdErrorStreamReader.buffer != null) {
            logger.fine(stdErrorStreamReader.buffer.toString());
          }

          // Reset for each jar and created lazily, on the first of the jar's extensions that is
          // found registered.
          jarmdl = null;

          if (stdStreamReader.buffer != null) {

            List<String> LstSoe = stdStreamReader.soeList;
            List<ExtensionInfo> extensionInfoModels = new ArrayList<ExtensionInfo>();

            for (String soeName : LstSoe) {
              if (isSOEAdded(soeName, encodedStrings[4])) {
                if (jarmdl == null) {
                  jarmdl = new ExtensionModule();
                  // The module name is the jar file name cut at the last occurrence of the marker
                  // string; the description is the jar's full path under soeDir.
                  jarmdl.setName(jarFile.substring(0, jarFile.lastIndexOf("")));  //$NON-NLS-1$
                  jarmdl.setDescription(soeDir + java.io.File.separator + jarFile);
                }

                // getSOEInfo may return null when the type lookup fails, and that null is still
                // added to the list.
                extensionInfoModels.add(getSOEInfo(soAdmin, soeName, encodedStrings[4]));
              }
              if (stopRequested) break;
            }
            if (jarmdl != null) {
              jarmdl.setExtensionInfo(extensionInfoModels);
              jarList.add(jarmdl);
              jarmdl.setStatus(ExtensionModule.Status.REGISTERED);
            }

            // A jar with no registered extension is listed as UNREGISTERED, and so is the jar
            // being processed when a stop is requested.
            if ((jarmdl == null) || (stopRequested)) {
              jarmdl = new ExtensionModule();
              jarmdl.setName(jarFile.substring(0, jarFile.lastIndexOf("")));  //$NON-NLS-1$
              jarmdl.setDescription(soeDir + java.io.File.separator + jarFile);
              jarList.add(jarmdl);
              jarmdl.setStatus(ExtensionModule.Status.UNREGISTERED);
            }
          }


          if (stopRequested) break;
        }

      }
    } catch (Exception e) {
      logger.log(Level.SEVERE, encodedStrings[0], e);
    } finally {
      if (conn != null) {
        conn.release();
      }
    }

    return jarList;
  }

  /**
   * Takes the text of jarName after the last marker and scans the extension types of
   * strExtensionType for a name that matches it ignoring case. It copies that type's name, display
   * name, description, CLSID, two Info entries and every property into an ExtensionInfo. It
   * returns null when nothing matches or when a COM or I/O error occurs.
   */
  public ExtensionInfo getSOEInfo(ServerObjectAdmin serverObjectAdmin,
                                  String jarName,
                                  String strExtensionType) {
    ExtensionInfo soeModel = null;

    try {
      String strExtension = jarName.substring(jarName.lastIndexOf("") + 1, jarName.length()); //$NON-NLS-1$
      IEnumServerObjectExtensionType soExtensionTypes = serverObjectAdmin.getExtensionTypes(strExtensionType);

      IServerObjectExtensionType soadmExtensionType = soExtensionTypes.next();
      String strExtensionName = null;
      IServerObjectExtensionType3 soadmExtensionType3 = null;

      // On a match the loop breaks with both strExtensionName and soadmExtensionType3 still set;
      // on a miss both are cleared, so they are null after the last type.
      while (soadmExtensionType != null) {
        soadmExtensionType3 = new IServerObjectExtensionType3Proxy(soadmExtensionType);
        strExtensionName = soadmExtensionType3.getName();

        if (strExtensionName.equalsIgnoreCase(strExtension)) {
          break;
        }

        strExtensionName = null;
        soadmExtensionType3 = null;
        soadmExtensionType = soExtensionTypes.next();
      }

      // A matched name of a single character is treated as not found; for example, "A" is logged
      // below and null is returned.
      if ((strExtensionName != null) && (strExtensionName.length() > 1)) {
        soeModel = new ExtensionInfo();
        soeModel.setName(soadmExtensionType3.getName());
        soeModel.setDisplayName(soadmExtensionType3.getDisplayName());
        soeModel.setDescription(soadmExtensionType3.getDescription());
        soeModel.setClsid(soadmExtensionType3.getCLSID());

        IPropertySet psInfo = new PropertySet(soadmExtensionType3.getInfo());
        int infoCount = psInfo.getCount();
        // LinkedHashMap keeps the Info entries first and the properties after them, in the order
        // they were read.
        Map<String, String> soeInfoList = new LinkedHashMap<String, String>();

        if (infoCount > 0) {

          // An IOException on the first read also skips the second, and the properties are still
          // gathered.
          try {
            soeInfoList.put(encodedStrings[18], psInfo.getProperty(encodedStrings[18]).toString());
            soeInfoList.put(encodedStrings[20], psInfo.getProperty(encodedStrings[20]).toString());
          } catch (IOException ex) {
            //do Nothing
          }

        }

        PropertySet psProperties = new PropertySet(soadmExtensionType3.getProperties());
        int  propCount = psProperties.getCount();

        if (propCount > 0) {
          // getAllProperties fills out-parameters: element 0 of each one-element array receives
          // the names array and the values array respectively.
          Object[] propertyNameArray = {null};
          Object[] propertyValueArray = {null};
          psProperties.getAllProperties(propertyNameArray, propertyValueArray);

          String[] tempNameArray = (String[]) propertyNameArray[0];

          Object[] tempValueArray = (Object[]) propertyValueArray[0];
          for (int i = 0; i < propCount; i++) {
            soeInfoList.put(tempNameArray[i], tempValueArray[i].toString());
            if (stopRequested) break;
          }

          // The map, including the two Info entries, is attached only when the type has at least
          // one property.
          soeModel.setProperties(soeInfoList);
        }
      } else {
        logger.severe(encodedStrings[19] + jarName + encodedStrings[21]); //$NON-NLS-1$
      }

    } catch (AutomationException ae) {
      logger.log(Level.SEVERE, encodedStrings[0], ae);
    } catch (IOException ie) {
      logger.log(Level.SEVERE, encodedStrings[0], ie);
    }

    return soeModel;
  }

  /**
   * Registers a jar that must already sit in soeDir; only the file name of jarFile is used, so any
   * directory part is ignored. The child runs with operation argument encodedStrings[15]. Any
   * stderr output counts as failure; otherwise, entries ending in encodedStrings[12] are extracted
   * into installDir/encodedStrings[7]. On any failure, the files extracted so far are deleted and
   * a ManagerException is thrown.
   */
  public void addSOE(String jarFile, String tpCheckBox) {
    boolean cleanUp = false;
    String newFile = ""; //$NON-NLS-1$
    java.util.List<File> lstFiles = new ArrayList<File>();
    ServerConnection conn = null;

    try {
      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      conn = new ServerConnection();
      conn.connect(principal.getHostname(),
          principal.getDomain(),
          principal.getUsername(),
          principal.getPassword());

      ServerObjectAdmin soAdmin = new ServerObjectAdmin(conn.getServerObjectAdmin());

      File file = new File(jarFile);
      String fileName = file.getName();
      newFile = soeDir + File.separator + fileName;

      File jarfile = new File(newFile);
      if (!jarfile.exists()) {

        throw new ManagerException(encodedStrings[16] + jarfile.getAbsolutePath() + encodedStrings[17]); //$NON-NLS-1$
      }

      // From this point on the child may have run, so extracted files are removed on failure.
      cleanUp = true;
      process = createProcess(baseCommand + encodedStrings[15] + principal.getHostname()
          + ' ' +
          ((principal.getDomain() != null) && (!principal.getDomain().equals("")) ?    //$NON-NLS-1$
          principal.getDomain() :
          principal.getHostname())
          + ' '
          + principal.getUsername()
          + ' '
          + principal.getPassword()
          + ' '
          + quoteArgument(fileName));

      // start the stream reader threads for stdout and stderr
      StreamReader stdErrorStreamReader = new StreamReader(process.getErrorStream(), encodedStrings[2]);
      StreamReader stdStreamReader = new StreamReader(process.getInputStream(), encodedStrings[1]);
      stdErrorStreamReader.start();
      stdStreamReader.start();

      // wait for the child process to quit and its output to be read
      int rc = process.waitFor();
      stdErrorStreamReader.join();
      stdStreamReader.join();

      // The exit code is only logged; success or failure is decided by whether stderr had any
      // lines.
      logger.fine(encodedStrings[14] + rc);

      if ((stdErrorStreamReader.buffer != null) && (stdErrorStreamReader.buffer.size() > 0)) {

        StringBuffer err = new StringBuffer();

        // The first three stderr lines at most are concatenated with no separator; for example,
        // five lines give a message made of lines one to three.
        for (int i = 0; i < 3; i++) {
          if (stdErrorStreamReader.buffer.size() > i) {
            err.append(stdErrorStreamReader.buffer.get(i));
          } else {
            break;
          }
          if (stopRequested) break;
        }
        throw new ManagerException(err.toString());
      }

      JarFile jfile = new JarFile(newFile);
      FileOutputStream out = null;
      try {
        for (Enumeration<JarEntry> e = jfile.entries(); e.hasMoreElements(); ) {
          JarEntry jarEntry = e.nextElement();
          if (jarEntry.getName().endsWith(encodedStrings[12])) {
            String fileName1 = jarEntry.getName();
            File targetDir = new File(installDir + File.separator + encodedStrings[7]);
            File targetJarFileTochk = new File(installDir + File.separator + encodedStrings[7] + File.separator + fileName1);
            // Entries whose canonical target falls outside the target directory, such as a name
            // containing ../, are skipped instead of written.
            if (!isInsideDirectory(targetDir, targetJarFileTochk)) {
              continue;
            }
            InputStream in = jfile.getInputStream(jarEntry);
            out = new FileOutputStream(targetJarFileTochk);

            int c;
            // Copies byte by byte; a stop request leaves a partial file, which is still recorded
            // for cleanup.
            while ((c = in.read()) != -1) {
              out.write(c);
              if (stopRequested) break;
            }
            out.close();
            lstFiles.add(targetJarFileTochk);
          }
          if (stopRequested) break;
        }
      } catch (Exception ex) {
        throw ex; // the handler below deletes the files extracted so far and reports the failure
      } finally {
        // jfile is closed first, so when no entry matched and out is still null, the resulting
        // exception is only swallowed after the jar is closed.
        try {
          jfile.close();
          out.close();
        } catch (Exception ex) { //NOPMD
        }
      }
    } catch (Exception ex) {
      logger.log(Level.SEVERE, encodedStrings[13], ex);
      if ((cleanUp) && (newFile != null) && (lstFiles != null) && (lstFiles.size() > 0)) {
        for (File filetoDel : lstFiles) {
          try {
            filetoDel.delete();
          } catch (Exception e) { //NOPMD
          }
          if (stopRequested) break;
        }
      }
      // ManagerExceptions propagate unchanged; any other exception is wrapped with the
      // encodedStrings[13] prefix and its message, or nothing if the message is null.
      if (ex instanceof ManagerException) {
        throw (ManagerException) ex;
      } else {
        throw new ManagerException(encodedStrings[13] + (ex.getMessage() == null ? "" : ex.getMessage())); //$NON-NLS-1$
      }
    } finally {
      if (conn != null) {
        conn.release();
      }
    }
  }

  /**
   * Reads the output of a child process line by line.
   *
   */
  class StreamReader extends Thread {

    /**
     * Only this thread writes buffer and soeList; callers read them after join().
     */
    InputStream is;
    List<String> buffer = new ArrayList<String>();
    List<String> soeList = new ArrayList<String>();
    String type;

    /**
     * Constructor.
     *
     * @param is the <code>InputStream</code>
     * @param type the stream type
     */
    StreamReader(InputStream is, String type) {
      this.is = is;
      this.type = type;
    }

    /**
     * Logs each line of the stream and collects the lines and the SOE names.
     *
     */
    @Override
    public void run() {
      BufferedReader input = null;
      try {
        String line;
        InputStreamReader isreader;
        isreader = new InputStreamReader(is);
        input = new BufferedReader(isreader);
        // Each line is logged at FINE and kept in full; lines that start with the marker prefix
        // also contribute the text after the first separator to soeList.
        while ((line = input.readLine()) != null) {
          SoeManager.getLogger().fine(line);
          buffer.add(line);
          if (line.startsWith("")) {            //$NON-NLS-1$
            soeList.add(line.substring(line.indexOf("") + 1));  //$NON-NLS-1$
          }
        }
      } catch (IOException ex) {
        // A read error ends the loop; the lines collected up to that point are kept.
        SoeManager.getLogger().log(Level.SEVERE, "", ex); //$NON-NLS-1$
      } finally {
        try {
          if (input != null)
            input.close();
        } catch (IOException ex) { //NOPMD
        }
      }
    }
  }

  /**
   * On the platform matched by the shared test, s is wrapped between two fixed strings; elsewhere
   * it is returned unchanged.
   */
  private static String  quoteArgument(String s) throws IOException {
    if (System.getProperty(encodedStrings[23]).toLowerCase().indexOf(encodedStrings[22]) >= 0) { //$NON-NLS-1$
      return "" + s + ""; //$NON-NLS-1$ //$NON-NLS-2$
    } else {
      return s;
    }
  }

  /**
   * On the matched platform, the whole command is passed to ProcessBuilder as a single element.
   * The working directory is a fixed subdirectory of soeDir, and the child's environment gets the
   * variable named by encodedStrings[11] set to installDir. Elsewhere, Runtime.exec(String) splits
   * the command on whitespace and starts it in the current directory with the inherited
   * environment.
   */
  public Process createProcess(String command) throws IOException {
    ProcessBuilder aProcessBuilder = new ProcessBuilder();

    if (System.getProperty(encodedStrings[23]).toLowerCase().indexOf(encodedStrings[22]) >= 0) { //$NON-NLS-1$
      aProcessBuilder.command(command);
      File curdir = new File(soeDir + File.separator + encodedStrings[25] + File.separator + encodedStrings[24]); //$NON-NLS-1$ //$NON-NLS-2$
      if (curdir.exists()) {
        aProcessBuilder.directory(curdir);
      }
      // The fixed fallback directory replaces the one set above when that subdirectory is missing
      // or a stop has been requested.
      if (!curdir.exists() || stopRequested) {
        aProcessBuilder.directory(new File(encodedStrings[26]));  //$NON-NLS-1$
      }
      aProcessBuilder.environment().put(encodedStrings[11], installDir);
    } else {
      return Runtime.getRuntime().exec(command);
    }
    return aProcessBuilder.start();

  }

  /**
   * Runs the child with operation argument encodedStrings[9]; its output is logged but, unlike in
   * addSOE, stderr does not signal failure. If the given jarFile path exists, files under the
   * install subdirectory whose names match the jar's entries ending in encodedStrings[12] are then
   * deleted. Connection or launch errors are rethrown as ManagerException.
   */
  public void removeSOE(String jarFile, String tpCheckBox) {
    ServerConnection conn = null;
    try {

      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      conn = new ServerConnection();
      conn.connect(principal.getHostname(),
          principal.getDomain(),
          principal.getUsername(),
          principal.getPassword());

      ServerObjectAdmin soAdmin = new ServerObjectAdmin(conn.getServerObjectAdmin());

      File delFile = new File(jarFile);
      String fileName = delFile.getName();

      process = createProcess(baseCommand + encodedStrings[9] + principal.getHostname()
          + ' ' + (((principal.getDomain() != null)
          && (!principal.getDomain().equals("")))    //$NON-NLS-1$
          ? principal.getDomain()
          : principal.getHostname())
          + ' '
          + principal.getUsername()
          + ' '
          + principal.getPassword()
          + ' '
          + quoteArgument(fileName));

      // start the stream reader threads for stdout and stderr
      StreamReader stdErrorStreamReader = new StreamReader(process.getErrorStream(), encodedStrings[2]);
      StreamReader stdStreamReader = new StreamReader(process.getInputStream(), encodedStrings[1]);
      stdErrorStreamReader.start();
      stdStreamReader.start();

      // wait for the child process to quit and its output to be read
      process.waitFor();
      stdErrorStreamReader.join();
      stdStreamReader.join();

      // log the stream output
      if (stdErrorStreamReader.buffer != null) {
        logger.fine(stdErrorStreamReader.buffer.toString());
      }

      if (stdStreamReader.buffer != null) {
        logger.fine(stdStreamReader.buffer.toString());
      }

      // delete the native files extracted from the jar
      try {
        // The jar is opened at the path exactly as given, not under soeDir as in addSOE.
        java.io.File jarfile = delFile;
        if (jarfile.exists()) {
          JarFile jfile = null;
          try {
              jfile = new JarFile(jarfile);
              for (Enumeration<JarEntry> e = jfile.entries(); e.hasMoreElements(); ) {
                JarEntry jarEntry = e.nextElement();
                if (jarEntry.getName().endsWith(encodedStrings[12])) {  //$NON-NLS-1$
                  String fileName1 = jarEntry.getName();
                  InputStream in = jfile.getInputStream(jarEntry);
                  // The target is built from the environment variable read at this point, not from
                  // the installDir field.
                  File targetJarFileTochk = new File(System.getenv(encodedStrings[11]) + File.separator + encodedStrings[7] + File.separator + fileName1);
                  File targetDir = new File(System.getenv(encodedStrings[11]) + File.separator + encodedStrings[7]);
                  // Deletes only files that exist and resolve inside the target directory.
                  if (isInsideDirectory(targetDir, targetJarFileTochk) && targetJarFileTochk.exists()) {
                    targetJarFileTochk.delete();
                  }
                }
                if (stopRequested) break;
              } // for enum
          } catch (Exception e) { //NOPMD
          } finally {
            if (jfile != null) jfile.close();
          }
        } // file.exists()
      } catch (Exception ie) {  //NOPMD
          // Only failures to close the jar reach this handler; errors while reading the entries
          // are swallowed above and stop the deletion at that entry.
          logger.log(Level.SEVERE, encodedStrings[10] + jarFile, ie);
      }

    } catch (Exception ex) {
      logger.log(Level.SEVERE, encodedStrings[8], ex);
      if (ex instanceof ManagerException) {
        throw (ManagerException) ex;
      } else {
        throw new ManagerException(encodedStrings[8] + (ex.getMessage() == null ? "" : ex.getMessage())); //$NON-NLS-1$
      }
    } finally {
      if (conn != null) {
        conn.release();
      }
    }
  }

  /**
   * Opens its own server connection on every call, so getSOEJars connects once per extension name
   * in addition to its own connection. It compares the text after the last marker to each type
   * name with case-sensitive equals, unlike the case-insensitive match in getSOEInfo: "Foo"
   * against type "foo" gives false here but matches there. Any exception yields false.
   */
  public boolean isSOEAdded(String soeName, String extensionType) {
    String strExtension = null;
    ServerConnection conn = null;

    try {
      strExtension = soeName.substring(soeName.lastIndexOf("") + 1, soeName.length()); //$NON-NLS-1$

      Subject subject = Subject.getSubject(AccessController.getContext());
      ArcGISServerPrincipal principal = (ArcGISServerPrincipal) subject.getPrincipals().toArray()[0];

      conn = new ServerConnection();
      conn.connect(principal.getHostname(),
          principal.getDomain(),
          principal.getUsername(),
          principal.getPassword());

      ServerObjectAdmin soAdmin = new ServerObjectAdmin(conn.getServerObjectAdmin());

      IEnumServerObjectExtensionType soExtensionTypes = soAdmin.getExtensionTypes(extensionType);
      soExtensionTypes.reset();

      // At most getCount() types are read, starting from the reset position.
      for (int i = 0; i < soExtensionTypes.getCount(); i++) {
        IServerObjectExtensionType soadmExtensionType = soExtensionTypes.next();
        if (soadmExtensionType.getName().equals(strExtension)) {
          soExtensionTypes = null;
          return true;
        }
        if (stopRequested) break;
      }  // for

      // Reached only when nothing matched; the early return above skips it.
      soAdmin.release();

      return false;
    } catch (Exception ex) {
      logger.log(Level.SEVERE, encodedStrings[5] + strExtension + encodedStrings[6], ex); //$NON-NLS-1$
      return false;
    } finally {
      if (conn != null) {
        conn.release();
      }
    }
  }

  /**
   * Gives the inner StreamReader threads access to the class logger.
   */
  static Logger getLogger() {
    return logger;
  }

  /**
   * Canonical paths resolve .. segments and symbolic links before the prefix test. Appending a
   * separator prevents sibling matches: with dir /opt/lib, the target /opt/lib2/x fails because
   * its path does not start with /opt/lib/.
   */
  private static boolean isInsideDirectory(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return target.getCanonicalPath().startsWith(base);
  }

  /**
   * An array shorter than two characters has its first character XORed with 10 here, so a
   * one-character input ends up XORed with 10 and then, at index 0, with 75.
   */
  private static char[] xorToChars(String data) {
    // single-character strings get an extra key on their only char
    char[] cor  = data.toCharArray();
    if (cor.length < 2) {
      cor[0] ^= 10;
    }
    return cor;

  }

  private static String xorToString(final char[] data) {
    // xor each char with a key cycling through five values
    for(int i = 0, len = data.length; i < len; i++) {
          int key = 0;
          switch(i % 5) {
            case 0: key = 75; break;
            case 1: key = 41; break;
            case 2: key = 91; break;
            case 3: key = 78; break;
            default: key = 10; break;
          }

          data[i] ^= key;
    }
    return new String(data).intern();
  }
}
