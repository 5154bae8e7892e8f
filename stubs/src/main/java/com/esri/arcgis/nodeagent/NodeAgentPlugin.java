// Stand-in for the node agent's plug-in interface (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent;

import java.util.Map;

public interface NodeAgentPlugin {
	String getName();
	void load(Map<String, String> parameters, NodeAgentContext pluginContext) throws NodeAgentException;
	void install() throws NodeAgentException;
}
