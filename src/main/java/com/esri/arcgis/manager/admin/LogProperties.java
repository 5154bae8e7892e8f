/*
 * Serializable holder for logging settings and two timeouts. The string constants hold the names
 * LogPath, LogLevel, LogSize, ConfigurationStartTimeout and EngineContextTimeout;
 * CONFIGURATIONSTATUSTIMEOUT holds the value ConfigurationStartTimeout.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

public class LogProperties  implements Serializable{
	
	private static final long serialVersionUID = 1L;
	String logPath;
	int logSize;
	int logLevel;	
	public static final String LOGPATH = "LogPath";
	public static final String LOGLEVEL = "LogLevel";
	public static final String LOGSIZE = "LogSize";
	/**
	 * The timeouts start at 600 and 300, while logSize and logLevel start at 0 and logPath at
	 * null.
	 */
	int configurationStartTimeout = 600;
	int engineContextTimeout = 300; 
	
	public static final String CONFIGURATIONSTATUSTIMEOUT = "ConfigurationStartTimeout";
	public static final String ENGINECONTEXTTIMEOUT = "EngineContextTimeout";
	public String getLogPath() {
		return logPath;
	}
	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	public int getLogSize() {
		return logSize;
	}
	public void setLogSize(int logSize) {
		this.logSize = logSize;
	}
	public int getLogLevel() {
		return logLevel;
	}
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}
	public int getConfigurationStartTimeout() {
		return configurationStartTimeout;
	}
	/**
	 * Writes configurationStartTimeout despite the parameter name; a call with 0 or -5 leaves the
	 * current value, which is 600 if never set.
	 */
	public void setConfigurationStartTimeout(int configurationStatusTimeout) {
		// only positive values are accepted
		if(configurationStatusTimeout > 0)
			this.configurationStartTimeout = configurationStatusTimeout;
	}
	public int getEngineContextTimeout() {
		return engineContextTimeout;
	}
	public void setEngineContextTimeout(int engineContextTimeout) {
		// only positive values are accepted
		if(engineContextTimeout > 0)
			this.engineContextTimeout = engineContextTimeout;
				
	}

}
