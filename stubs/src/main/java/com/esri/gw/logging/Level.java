// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): log levels.
package com.esri.gw.logging;

public enum Level {
    SEVERE, WARNING, INFO, DEBUG
}
