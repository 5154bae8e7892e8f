// Stand-in for the platform's admin logger (not in this repo): appends lines to <logs>/admin.log.
package com.esri.arcgis.carbon.logging;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class Logger {
	private final File file;

	Logger(String logsDir) { this.file = new File(logsDir, "admin.log"); }

	public void log(Level level, LogCode code, Object... params) {
		StringBuilder sb = new StringBuilder().append(code.value()).append(' ').append(code.message());
		for (Object p : params) {
			if (p instanceof Throwable) sb.append(' ').append(trace((Throwable) p));
		}
		write(level, sb.toString());
	}

	public void debug(String message) { write(Level.DEBUG, message); }

	public void debug(Throwable t) { write(Level.DEBUG, trace(t)); }

	private static String trace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	private synchronized void write(Level level, String message) {
		try {
			file.getParentFile().mkdirs();
			try (FileWriter fw = new FileWriter(file, true)) {
				fw.write(new Date() + " " + level + " " + message + System.lineSeparator());
			}
		} catch (Exception e) {
			// logging never fails the caller
		}
	}
}
