// Stand-in for the platform's logger factory (not in this repo): one admin logger per logs directory (the first of logs, etc, stats).
package com.esri.arcgis.carbon.logging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LoggerFactory {
	private static final Map<String, Logger> LOGGERS = new ConcurrentHashMap<>();

	public static Logger getAdminLogger(String... dirs) {
		return LOGGERS.computeIfAbsent(dirs[0], Logger::new);
	}
}
