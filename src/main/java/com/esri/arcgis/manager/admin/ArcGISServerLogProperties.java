/*
 * Holds logging settings: log path, size, level and two timeouts, with string constants giving
 * each setting's property name. The log fields default to null or 0, while the timeouts start at
 * 600 and 300 and keep their value unless a positive one is given.
 */
package com.esri.arcgis.manager.admin;

import java.io.Serializable;

/**
 * <p>This class is used to change properties for "logproperties" ArcGIS Server
 * administration element. These properties define the server logging behavior
 * of the ArcGIS Server Local Server Context.</p>
 */
public class ArcGISServerLogProperties implements Serializable {

	String logPath;
	int logSize;
	int logLevel;
	int configurationStartTimeout=600;
	int engineContextTimeout=300;

	public static final String LOGPATH="LogPath";
	public static final String LOGLEVEL="LogLevel";
	public static final String LOGSIZE="LogSize";
	public static final String CONFIGURATIONSTATUSTIMEOUT="ConfigurationStartTimeout";
	public static final String ENGINECONTEXTTIMEOUT="EngineContextTimeout";

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath=logPath;
	}

	public int getLogSize() {
		return logSize;
	}

	public void setLogSize(int logSize) {
		this.logSize=logSize;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel=logLevel;
	}

	public int getConfigurationStartTimeout() {
		return configurationStartTimeout;
	}

	public void setConfigurationStartTimeout(int timeout) {
		// Zero or a negative value is ignored silently, so setConfigurationStartTimeout(0) leaves
		// 600, or whatever positive value was set before.
		if (timeout > 0)
			this.configurationStartTimeout = timeout;
	}

	public int getEngineContextTimeout() {
		return engineContextTimeout;
	}

	public void setEngineContextTimeout(int timeout) {
		// Same guard here: setEngineContextTimeout(-1) keeps 300, or the last positive value set.
		if (timeout > 0)
			this.engineContextTimeout = timeout;
	}

}
