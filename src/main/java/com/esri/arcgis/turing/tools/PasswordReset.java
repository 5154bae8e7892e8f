/*
 * Command-line tool that prints the primary site administrator's name (-l) or replaces that
 * account's password (-p). main checks -l before -p, so when both are given only the listing runs.
 * Both actions first require TuringSiteManager to report the site ready and then work through its
 * security manager. A new password must pass a character check and an 8-character minimum before
 * updateSuperUserAccount is called.
 */
package com.esri.arcgis.turing.tools;

import com.esri.arcgis.carbon.admin.security.User;
import com.esri.arcgis.carbon.common.Utils;
import com.esri.arcgis.turing.admin.TuringSiteManager;
import com.esri.arcgis.turing.admin.security.TuringSecurityManager;

/**
 * This tool is used to reset primary site administrator credentials.
 */
public class PasswordReset {
    /**
     * Whole-string match of one or more dots or word characters. In Java \w is [a-zA-Z_0-9], so
     * 'abc_123.x' matches, while 'abc-123' and the empty string do not.
     */
    private static final String ALPHANUMERIC_REGEX_PATTERN = "[\\.\\w]+";

    private static void printUsage() {
        System.out.println("PasswordReset");
        System.out.println("   This tool resets the primary site administrator's credentials for a Site.");
        System.out.println("Usage: PasswordReset [-p newPassword OR -l]");
        System.out.println("   NOTE: Only one option can be specified per use.");
        System.out.println("   -p <newPassword>");
        System.out.println("      Resets the password to new password.");
        System.out.println("   -l");
        System.out.println("      Lists the name of the primary site administrator");
    }

    /**
     * When the site is not ready it prints an error and returns without throwing, so main ends
     * normally.
     */
    private static void listPSA() throws Exception {
        TuringSiteManager siteManager = TuringSiteManager.getInstance();
        if (!siteManager.isSiteReady()) {
            System.out.println("Error: Site has not been created or is not ready. Please try again later.");
            return;
        }
        TuringSecurityManager securityManager = siteManager.getSecurityManager();
        String superName = securityManager.getSuperUserName();
        System.out.println("Primary site administrator account: " + superName);
    }

    private static void resetPassword(String newPassword) throws Exception {
        TuringSiteManager siteManager = TuringSiteManager.getInstance();
        if (!siteManager.isSiteReady()) {
            System.out.println("Error: Site has not been created or is not ready. Please try again later.");
            return;
        }

        // The character check runs first, so the length check only sees non-null, matching input:
        // 'abc.1234' (8 chars) passes, while 'abc.123' (7) fails on length.
        if (assertAlphaNumericStrings(newPassword, "newPassword")
                && assertValidLength(newPassword, "newPassword", 8)) {
            System.out.println("Resetting password...");
            TuringSecurityManager securityManager = siteManager.getSecurityManager();
            String superName = securityManager.getSuperUserName();
            // A new User holding only the existing super-user name and the new password is what
            // updateSuperUserAccount receives.
            User superUser = new User();
            superUser.setUsername(superName);
            superUser.setPassword(newPassword);
            securityManager.updateSuperUserAccount(superUser);
            System.out.println("Password changed successfully for initial administrator account '" + superName + "'.");
        }
        else {
            System.out.println("Password unchanged...");
            System.out.println("");
        }
    }


    public static void main(String[] args) throws Exception {
        if(args.length == 0) {
            printUsage();
            return;
        }

        if(Utils.hasOpt("-l", args)) {
            listPSA();
            return;
        }

        // A null result from getOpt falls through to the unsupported-option message and usage
        // text.
        String newPassword = Utils.getOpt("-p", args);
        if(newPassword != null) {
            resetPassword(newPassword);
            return;
        }

        System.out.println("Error: Unsupported option.");
        printUsage();
    }

    private static boolean assertAlphaNumericStrings(String paramValue, String paramName) {
        // Only null is rejected here; an empty string goes on to the pattern, which needs at least
        // one character.
        if (paramValue == null) {
            System.out.println("Input '" + paramValue + "' cannot be null or empty.");
            return false;
        }
        if (!paramValue.matches(ALPHANUMERIC_REGEX_PATTERN)) {
            System.out.println("The '" + paramName + "' field can only have the numbers 0-9, the ASCII letters a-z, A-Z and the dot character" +
                    " (.).");
            return false;
        }
        return true;
    }

    private static boolean assertValidLength(String paramValue, String paramName, int minLength) {
        // Length is counted in UTF-16 chars, and callers reach this only after the character
        // pattern has passed.
        if (paramValue.length() < minLength) {
            System.out.println("The '" + paramName + "' field does not meet the minimum length requirement of '" + minLength + "'.");
            return false;
        }
        return true;
    }

}
