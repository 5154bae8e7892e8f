// Stand-in for the node agent's periodic task base (the node-agent host program is not in this repo).
package com.esri.arcgis.nodeagent;

public abstract class NodeAgentPeriodicTask implements Runnable {
	public abstract void start();
	public abstract void stop();
	public abstract void uninstall();
	public abstract boolean isPeriodicTask();
	/** Minutes between runs. */
	public abstract long getPeriodicInterval();
	public abstract long getInitialDelayInterval();
}
