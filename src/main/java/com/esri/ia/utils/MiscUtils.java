/*
 * Static helpers for installer custom code: they run shell commands and capture their output, read
 * localized strings, show an OK dialog, detect the operating system, log errors through the
 * installer's error service, and build paths to per-user, per-host properties files. Each path
 * builder gets the host name by calling runCommand with "uname -n". It gets the home directory and
 * version from IAProxy variable substitution. runCommand keeps the last process and its exit code
 * in static fields, so getExitCode reports the most recent call and concurrent callers share that
 * state. Platform detection decides which shell runCommand uses.
 */
package com.esri.ia.utils;

import com.zerog.awt.ZGStandardDialog;
import com.zerog.ia.api.pub.CustomError;
import com.zerog.ia.api.pub.GUIAccess;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallerProxy;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ResourceBundle;

public class MiscUtils {

    /**
     * Exit code of the latest runCommand call. It is reset to 1 at the start of each call, so it
     * stays 1 when the process could not be started.
     */
    private static int iExitCode;
    /**
     * Process started by the latest runCommand. The stdout and stderr reader threads reach its
     * streams through this static field, not through a local variable.
     */
    private static Process pCmd;

    /**
     * Non-threaded form: returns stdout with its lines joined and no separators, and never reads
     * stderr.
     */
    public static String runCommand(String sCmd) {
        return runCommand(false, sCmd);
    }

    /**
     * When bThreaded is true, the result is stdout with a newline after each line, or "ERROR: "
     * plus stderr if stderr had any text. When bThreaded is false, only stdout is read and its
     * lines are concatenated, so "uname -n" gives the bare host name. In both modes the exit
     * status is available afterwards only through getExitCode.
     */
    public static String runCommand(boolean bThreaded, String sCmd) {
        iExitCode = 1;
        pCmd = null;

        System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] About to execute: " + sCmd);
        // Solaris gets ksh and other recognized Unix platforms get sh. On Windows, and on any
        // platform not named in platformIsUnix, the value stays empty.
        String sShell = "";
        if (platformIsUnix()) {
            if (platformEquals("Solaris")) {
                sShell = "ksh";
            } else {
                sShell = "sh";
            }
        }
        try {
            // On Unix the command is run through a shell.
            if (platformEquals("Windows")) {
                // Runtime.exec(String) splits the command on whitespace and starts it directly, so
                // shell syntax such as pipes or redirection is not interpreted on Windows.
                pCmd = Runtime.getRuntime().exec(sCmd);
            } else {                
                // Passing the whole command line as the single -c argument lets the shell handle
                // pipes, redirection, quoting and variable expansion.
                pCmd = Runtime.getRuntime().exec(new String[]{sShell, "-c", sCmd});
            }
        } catch (IOException ioe) {
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] Runtime.exec IOException: " + ioe.getMessage());
            // When the process cannot be started, threaded callers get an "ERROR: " string and
            // iExitCode stays 1. Non-threaded callers get an empty string, which looks the same as
            // a command that printed nothing.
            return bThreaded ? "ERROR: " + ioe.getMessage() : "";
        }

        if (bThreaded) {
            // Thread for std output (grab output from standard output)
            final StringBuffer sbStdOutWriter = new StringBuffer();
            // Both streams are drained at the same time by separate threads, so the child does not
            // stall on one full pipe while the other is being read.
            Thread tOut = new Thread() {
                public void run() {
                    BufferedReader brOut = new BufferedReader(new InputStreamReader(pCmd.getInputStream()));
                    String sLine = null;
                    try {
                        while ((sLine = brOut.readLine()) != null) {
                            // readLine strips line terminators, so a newline is appended to each
                            // line to keep the line structure in the returned text.
                            sbStdOutWriter.append(sLine + "\n");
                        }
                        brOut.close();
                    } catch (IOException ioe) {
                        System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] stdout Thread IOException: " + ioe.getMessage());
                    }
                } // End of run() for stdout Thread.
            }; // End of stdout Thread.

            // Thread for std error (grab output from standard error)
            final StringBuffer sbStdErrWriter = new StringBuffer();
            Thread tErr = new Thread() {
                public void run() {
                    BufferedReader brStdErr = new BufferedReader(new InputStreamReader(pCmd.getErrorStream()));
                    String sLine = null;
                    try {
                        while ((sLine = brStdErr.readLine()) != null) {
                            sbStdErrWriter.append(sLine + "\n");
                        }
                        brStdErr.close();
                    } catch (IOException ioe) {
                        System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] stderr Thread IOException: " + ioe.getMessage());
                    }
                } // End of run() for stderr Thread.
            }; // End of stderr Thread.

            // Order matters: both readers start before waitFor so the child can write freely. The
            // joins after waitFor make sure both buffers hold every line before they are turned
            // into strings below.
            try {
                tOut.start();
                tErr.start();
                pCmd.waitFor();
                tOut.join();
                tErr.join();
            } catch (InterruptedException ie) {
                System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] InterruptedException: " + ie.getMessage());
            } finally {
                // Set the exit code.
                iExitCode = pCmd.exitValue();

                // Destroy the process, since we are done with it.
                pCmd.destroy();
            }

            // Example: a command that prints "a" and "b" on stdout and nothing on stderr returns
            // "a\nb\n". If it also writes a warning to stderr, it returns "ERROR: " plus that
            // warning even when its exit code is 0.
            String sStdOut = sbStdOutWriter.toString();
            String sStdErr = sbStdErrWriter.toString();
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] StdOut Output: " + sStdOut);
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] StdErr Output: " + sStdErr);
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] Exit Code    : " + iExitCode);

            // Let the caller deal with the output (good or bad).
            // That way this method is applicable to more uses.
            if ("".equals(sStdErr)) {
                return sStdOut;
            } else {
                return "ERROR: " + sStdErr;
            }
        } else { // Grab stdout.
            // Only stdout is consumed in this branch and lines are appended without separators, so
            // output lines "x" and "y" come back as "xy".
            StringBuffer sbStdOut = new StringBuffer();
            // Read in what we got.
            try {
                BufferedReader brIn = new BufferedReader(new InputStreamReader(pCmd.getInputStream()));
                String sTemp = brIn.readLine();
                while (sTemp != null) {
                    sbStdOut.append(sTemp);
                    sTemp = brIn.readLine();
                }
                brIn.close();
            } catch (IOException ioe) {
                System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] stdout Thread IOException: " + ioe.getMessage());
            }
            // Wait until the process ends, then return what we got.
            try {
                // waitFor runs only after stdout has been read to its end, so the exit code is
                // taken once the output loop has finished.
                pCmd.waitFor();
            } catch (InterruptedException ie) {
                System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] Process.waitFor() InterruptedException: " + ie.getMessage());
            } finally {
                // Set the exit code.
                iExitCode = pCmd.exitValue();

                // Destroy the process, since we are done with it.
                pCmd.destroy();
            }

            String sStdOut = sbStdOut.toString();
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] StdOut Output: " + sStdOut);
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] StdErr Output: Ignored in non-threaded runCommand().");
            System.out.println("[MiscUtils][runCommand][Threaded=" + bThreaded + "] Exit Code    : " + iExitCode);

            // Let the caller deal with the output (good or bad).
            // That way this method is applicable to more uses.
            return sStdOut;
        } // End of else for stdout only reading, waiting, exit code checking, etc.
    } // End of runCommand method.

    // Get a value given a key from the named resource bundle.
    public static String getResourceBundleString(String sBundle, String sStringName) {
        // A missing bundle or key throws MissingResourceException from ResourceBundle. The UTF-8
        // bytes are decoded again as UTF-8, so the text comes back unchanged whatever the platform
        // default charset is.
        String returnString = ResourceBundle.getBundle(sBundle).getString(sStringName);
		try {
			return new String(returnString.getBytes("UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not expected to run.
			throw new RuntimeException("Encoding not supported", e);
		}
    }

    /**
     * Looks the key up in the fixed default bundle named here. getOkWindow uses it for its title
     * and button label.
     */
    public static String getResourceBundleString(String sStringName) {
        return getResourceBundleString("ESRI-L10N", sStringName);
    }

    // Shows a modal message dialog with an OK button.
    public static void getOkWindow(InstallerProxy ip, String message) {
        // The installer's GUI frame becomes the dialog's owner, so the modal dialog stays tied to
        // the installer window.
        Frame f = ((GUIAccess) ip.getService(GUIAccess.class)).getFrame();
        ZGStandardDialog zgDialog = new ZGStandardDialog(f, message, "");
        zgDialog.setTitle(getResourceBundleString("SYSTEM_MESSAGE"));
        zgDialog.setDefaultButtonLabel(getResourceBundleString("OK"));
        zgDialog.setModal(true);
        // Because the dialog is modal, show blocks until the user closes it. The button read on
        // the next line is therefore the user's final choice.
        zgDialog.show();
        int sel = zgDialog.getLastButtonPressed();
        // dispose is called only when the last pressed button reports 1.
        if (sel == 1) {
            zgDialog.dispose();
        }
    }

    /**
     * Maps os.name onto the short names used by platformEquals. For example, "Windows 10" becomes
     * "Windows", "SunOS" becomes "Solaris", "HP-UX" becomes "HPUX" and "Mac OS X" becomes
     * "MacOSX", while "Linux" and "AIX" pass through as they are.
     */
    public static String getPlatform() {
        String sTemp = System.getProperty("os.name");
        if (sTemp.startsWith("Windows")) {
            sTemp = "Windows";
        } else if (sTemp.startsWith("Sun") || sTemp.startsWith("Sol")) {
            // The OS name may be "SunOS" instead of "Solaris".
            sTemp = "Solaris";
        } else if ("HPUX".equals(sTemp) || "HP-UX".equals(sTemp) || "HP_UX".equals(sTemp)) {
            // HP is not so consistent.
            sTemp = "HPUX";
        } else if (sTemp.contains("OS X")) {
            sTemp = "MacOSX";
        }
        // Any other OS name is returned unchanged.
        return sTemp;
    }
    /**
     * The comparison ignores case, so "windows" or "LINUX" match the normalized names.
     */
    public static boolean platformEquals(String sPlatform) {
        String sTemp = getPlatform();
        return sTemp.equalsIgnoreCase(sPlatform);
    }
    
    /**
     * Only these five normalized names count as Unix. Any other name returns false, and runCommand
     * then picks no shell unless the name is Windows.
     */
    public static boolean platformIsUnix() {
        return platformEquals("Solaris") ||
               platformEquals("AIX") ||
               platformEquals("HPUX") ||
               platformEquals("Linux") ||
               platformEquals("MacOSX");
    }
    
    /**
     * Returns "RH" for the first /etc/issue line that contains "Red Hat" and "SUSE" for the first
     * that contains "SUSE", whichever comes first. It returns "Unknown" when neither appears or
     * the file is absent. Matching is case-sensitive.
     */
    public static String getLinuxOS() {
        String sEtcIssue= "/etc/issue";
        String sLine = "";
        FileToListUtils ftlEtcIssue;
        if (new File(sEtcIssue).exists()) {
            // emptyList is called on every return path after the file is loaded, including both
            // early returns inside the loop.
            ftlEtcIssue = new FileToListUtils(sEtcIssue, 0);
            for (int i = 0; i < ftlEtcIssue.getSize(); i++) {
               sLine = ftlEtcIssue.getStringAt(i);
               if (sLine.indexOf("Red Hat") >= 0) {
                  ftlEtcIssue.emptyList();
                  return "RH";
               } else if (sLine.indexOf("SUSE") >= 0) {
                  ftlEtcIssue.emptyList();
                  return "SUSE";
               }
            } // End of for loop for lines in /etc/issue file.
            ftlEtcIssue.emptyList();
        }
        return "Unknown";
    }

    /**
     * Prints the description and the error to stdout, then records them through the installer's
     * CustomError service in this order: append the message at the given level, set the
     * description, then log.
     */
    public static void logError(InstallerProxy ip, String sDesc, String sError, int nErrorLevel) {
        System.out.println("[MiscUtils][logError] Description: " + sDesc);
        System.out.println("[MiscUtils][logError] Error: " + sError);
        CustomError error = (CustomError)ip.getService(CustomError.class);
        error.appendError(sError, nErrorLevel);
        error.setLogDescription(sDesc);
        error.log();
    }
    
    /**
     * The value belongs to whichever runCommand ran last, including the "uname -n" calls made
     * inside the path builders below. Read it right after the call it should describe.
     */
    public static int getExitCode() {
        return iExitCode;
    }
    
    /**
     * Prefers $SIMPLE_VERSION$. Only when that is empty after trimming does it fall back to a
     * product-specific variable: one variable when the product name is exactly "Engine", another
     * otherwise.
     */
    public static String getReleaseVersion(IAProxy iap) {
        String sVersion = iap.substitute("$SIMPLE_VERSION$").trim();
        if (! "".equals(sVersion)) {
            System.out.println("[MiscUtils][getReleaseVersion] Simple version reported by setup: " + sVersion);
            return sVersion;
        }
        String sProduct = iap.substitute("$PRODUCT_NAME$");
        if ("Engine".equals(sProduct)) {
            sVersion = iap.substitute("$MM_REAL_CD_VERSION$").trim();
        } else {
            sVersion = iap.substitute("$Z_REAL_CD_VERSION$").trim();
        }
        System.out.println("[MiscUtils][getReleaseVersion] Version reported by setup: " + sVersion);
        // Keeps only the text before the first space, so "10.8 SP1" becomes "10.8", while a value
        // with no space is returned whole.
        if (sVersion.indexOf(" ") >= 0) {
            sVersion = sVersion.substring(0, sVersion.indexOf(" "));
        }
        System.out.println("[MiscUtils][getReleaseVersion] Version after stripping sub-version, if any: " + sVersion);
        return sVersion;
    }
    
    // Old location: $HOME/ESRI.properties.hostname
    public static String getOldESRIPropFilePath(IAProxy iap) {
        String sPath = "";
        
        // The old-style name has no leading dot and no version suffix, unlike the path built by
        // getESRIPropFilePath(iap, version).
        String sUserHome = iap.substitute("$lax.nl.env.HOME$");
        
        // Non-threaded runCommand joins the output lines, so the host name arrives without a
        // trailing newline and can be spliced directly into the file name. If the command fails,
        // that part of the name is empty.
        String sMachineName = runCommand(false, "uname -n");
        
        sPath = sUserHome + "/ESRI.properties." + sMachineName;
        System.out.println("[MiscUtils][getOldESRIPropFilePath] ESRI.properties file path: " + sPath);
        return sPath;
    }
    
    
    // Path for the release version of this setup.
    public static String getCurrentESRIPropFilePath(IAProxy iap) {
        // The version comes from getReleaseVersion, so the file name ends with $SIMPLE_VERSION$ or
        // the first word of the product-specific version.
        return getESRIPropFilePath(iap, MiscUtils.getReleaseVersion(iap));
    }
    
    
    // Uses $ESRI_PROP_FILE_PATH$ if set; otherwise looks for the current version's file,
    // then the listed earlier versions, and finally the old-style path.
    public static String getESRIPropFilePath(IAProxy iap) {
        // A non-empty $ESRI_PROP_FILE_PATH$ is returned as is, without checking that the file
        // exists.
        String sESRIPropFilePath = iap.substitute("$ESRI_PROP_FILE_PATH$");
        if ("".equals(sESRIPropFilePath)) {
            // Look for earlier released versions.
            sESRIPropFilePath = getCurrentESRIPropFilePath(iap);
            // Each later check runs only while the current candidate does not exist, so the first
            // existing file in the listed order wins. Every candidate built starts one more "uname
            // -n" process.
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2025.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "12.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2025.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "11.5");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "11.4");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2024.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2024.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "11.3");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "11.2");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2023.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "11.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2022.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "11.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2022.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2021.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.9.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2021.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.9");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2020.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2020.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2019.2");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.8.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.8");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2019.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2019.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.7.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.7");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2018.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "2018.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.6.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.6");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.5.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.5");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.4.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "100.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.4");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.3.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.3");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.7");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.6");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.5");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.4");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.3");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.2");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.2");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.1");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "10.0");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                sESRIPropFilePath = getESRIPropFilePath(iap, "9.4");
            }
            if (! new File(sESRIPropFilePath).exists()) {
                // If none of the versioned files exist, the old-style path is returned whether or
                // not it exists, so callers still need their own existence check.
                sESRIPropFilePath = getOldESRIPropFilePath(iap);
            }
        }
        // Either the override, the first existing candidate, or the old-style path that ends the
        // search.
        return sESRIPropFilePath;
    }
    
    
    // Builds: $HOME/.ESRI.properties.hostname.VERSION
    public static String getESRIPropFilePath(IAProxy iap, String sPassedVersion) {
        String sPath = "";
        
        // Example: home /home/u, host srv1 and version 11.5 give
        // /home/u/.ESRI.properties.srv1.11.5. An empty home yields a path starting at /.
        String sUserHome = getUserHome(iap);
        
        String sMachineName = runCommand(false, "uname -n");
        
        sPath = sUserHome + "/.ESRI.properties." + sMachineName + "." + sPassedVersion;
        System.out.println("[MiscUtils][getESRIPropFilePath] ESRI.properties file path: " + sPath);
        return sPath;
    }
    
    
    /**
     * The home directory is read only through installer variable substitution, not from the
     * user.home system property.
     */
    public static String getUserHome(IAProxy iap) {
        String sUserHome = "";
        sUserHome = iap.substitute("$lax.nl.env.HOME$");
        return sUserHome;
    }
    
    
    // Builds: $HOME/.esriprogramfiles/hostname/CommonFiles/jversion.properties (empty if no home)
    public static String getJVersionPropFilePath(IAProxy iap) {
        String sPath = "";
        
        String sUserHome = getUserHome(iap);
        
        // The product name is only logged below; it is not part of the path.
        String sProductName = iap.substitute("$PRODUCT_NAME$");
        
        String sMachineName = runCommand(false, "uname -n");
        System.out.println("[MiscUtils][getJVersionPropFilePath] Product Name: " + sProductName);
        // An empty home yields an empty path rather than one rooted at /, unlike
        // getESRIPropFilePath, so callers can treat "" as not available.
        if (! "".equals(sUserHome)) {
            sPath = sUserHome + "/.esriprogramfiles/" + sMachineName + "/CommonFiles/jversion.properties";
        }
        System.out.println("[MiscUtils][getJVersionPropFilePath] jversion.properties file path: " + sPath);
        return sPath;
    }
    
}
