// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the portal log, written to java.util.logging.
package com.esri.gw.logging;

import java.util.logging.Logger;

public class PortalLogger {
    private static final Logger LOG = Logger.getLogger("com.esri.gw");

    public static void log(Level level, GWLogCode code) {
        LOG.log(level == Level.SEVERE ? java.util.logging.Level.SEVERE : level == Level.WARNING
                ? java.util.logging.Level.WARNING : java.util.logging.Level.INFO, String.valueOf(code));
    }

    public static void debug(Object message) {
        LOG.fine(String.valueOf(message));
    }
}
