// Stand-in for the node agent's exception (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent;

public class NodeAgentException extends Exception {
	public NodeAgentException(String message) { super(message); }
	public NodeAgentException(Throwable cause) { super(cause); }
}
