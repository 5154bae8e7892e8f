// Stand-in for the node agent's start-up logger (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent.impl;

public class StartupLogger {
	public static void sysout(String message) { System.out.println(message); }
}
