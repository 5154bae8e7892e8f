/*
 * Builds the REST logger once, when the class loads, from the default log home, etc and stats
 * directories. Each instance is bound to the arcgis.handlers.rest logger name and the REST message
 * bundle.
 */
package com.esri.arcgis.rest.framework.logging;

import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.logging.jul.DiscoveryJulLogger;
import com.esri.arcgis.discovery.util.PathFinder;

import java.util.ResourceBundle;

/**
 * The Discovery Service framework loggers are controlled by using this logger class.
 */
public class DiscoveryRestJulLogger extends DiscoveryJulLogger {

    static {
        arcgisDiscoveryLogger = LoggerFactory.getRestLogger(PathFinder.getDefaultLogHomeDir(),
                PathFinder.getEtcDir(false),
                PathFinder.getDefaultStatsDir());
    }

    public DiscoveryRestJulLogger() {
        super("arcgis.handlers.rest", null, ResourceBundle.getBundle("com.esri.arcgis.rest.messages"));
    }
}
