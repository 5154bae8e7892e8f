// Stand-in for the node agent's life-cycle observer (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent;

public interface NodeAgentObserver extends NodeAgentPlugin {
	boolean beforeStart() throws NodeAgentException;
	void afterStart() throws NodeAgentException;
	void beforeStop() throws NodeAgentException;
	void afterStop() throws NodeAgentException;
	void beforeUninstall() throws NodeAgentException;
	void afterUninstall() throws NodeAgentException;
	void upgrade() throws NodeAgentException;
}
