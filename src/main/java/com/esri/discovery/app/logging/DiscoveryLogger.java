/*
 * Bridges java.util.logging calls to the discovery logger while still passing every message on to
 * the standard Logger implementation. Messages at FINE, FINER and FINEST go to the discovery
 * logger as plain debug text. Other levels are parsed by SimpleLogCode, so the code, key and user
 * name embedded in strings like 9026$ERROR_INIT_SITE reach the discovery logger as a structured
 * log code. toDiscoveryLogLevel maps each standard level onto the discovery level set for those
 * structured calls.
 */
package com.esri.discovery.app.logging;

import com.esri.arcgis.discovery.logging.LoggerFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * DiscoveryLogger extends {@linkplain Logger}.
 * 
 */
@SuppressWarnings("nls")
public class DiscoveryLogger extends Logger {

	/**
	 * Shared by all instances; every override writes here first and then calls the matching
	 * superclass method.
	 */
	private static com.esri.arcgis.discovery.logging.Logger discoveryLogger = LoggerFactory.getRestLogger();

	/**
	 * Constructor for DiscoveryLogger
	 */
	public DiscoveryLogger() {
		// The null resource bundle name means messages are not localized by java.util.logging.
		super("arcgis.handlers.rest", null);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#finest(java.lang.String)
	 */
	public void finest(String msg) {
		discoveryLogger.debug(msg);
		super.finest(msg);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#severe(java.lang.String)
	 */
	public void severe(String msg) {
		// A string without a parsable code$key prefix becomes the default code and key, so its
		// original text is not carried in the log code.
		SimpleLogCode logCode = new SimpleLogCode(msg);
		discoveryLogger.log(toDiscoveryLogLevel(Level.SEVERE), logCode, null, logCode.username(), -1,
				new String[0]);
		super.severe(msg);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#warning(java.lang.String)
	 */
	public void warning(String msg) {
		SimpleLogCode logCode = new SimpleLogCode(msg);
		discoveryLogger.log(toDiscoveryLogLevel(Level.WARNING), logCode, null, logCode.username(), -1,
				new String[0]);
		super.warning(msg);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#info(java.lang.String)
	 */
	public void info(String msg) {
		SimpleLogCode logCode = new SimpleLogCode(msg);
		discoveryLogger.log(toDiscoveryLogLevel(Level.INFO), logCode, null, logCode.username(), -1,
				new String[0]);
		super.info(msg);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#fine(java.lang.String)
	 */
	public void fine(String msg) {
		discoveryLogger.debug(msg);
		super.fine(msg);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#finer(java.lang.String)
	 */
	public void finer(String msg) {
		discoveryLogger.debug(msg);
		super.finer(msg);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String)
	 */
	public void log(Level level, String message) {
		// Debug levels are matched by identity, so only the standard FINE, FINER and FINEST
		// constants take this branch.
		if (level == Level.FINEST || level == Level.FINER || level == Level.FINE)
			discoveryLogger.debug(message);
		else {
			SimpleLogCode logCode = new SimpleLogCode(message);
			discoveryLogger.log(toDiscoveryLogLevel(level), logCode, null, logCode.username(), -1,
					new String[0]);
		}
		super.log(level, message);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Throwable)
	 */
	public void log(Level level, String message, Throwable thrown) {
		if (level == Level.FINEST || level == Level.FINER || level == Level.FINE) {
			discoveryLogger.debug(message);

			// The stack trace is rendered into a string because the debug channel takes only text.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			thrown.printStackTrace(pw);
			pw.flush();
			discoveryLogger.debug(sw.toString());
		} else {
			// At higher levels the throwable is handed over directly with the parsed log code
			// instead of as text.
			discoveryLogger.log(toDiscoveryLogLevel(level), new SimpleLogCode(message), thrown);
		}
		super.log(level, message, thrown);
	}

	/* (non-Javadoc)
	 * @see java.util.logging.Logger#log(java.util.logging.Level, java.lang.String, java.lang.Object[])
	 */
	public void log(Level level, String message, Object param[]) {
		if (level == Level.FINEST || level == Level.FINER || level == Level.FINE)
			discoveryLogger.debug(message);
		else {
			// The parameters are kept in the log code and filled into the bundle pattern by
			// MessageFormat when its message is read.
			SimpleLogCode logCode = new SimpleLogCode(message, param);
			discoveryLogger.log(toDiscoveryLogLevel(level), logCode, null, logCode.username(), -1,
					new String[0]);
		}
		super.log(level, message, param);
	}

	/**
	 * Compares by identity: null, CONFIG, ALL and any custom Level all fall through to WARNING,
	 * and FINE, FINER and FINEST collapse into DEBUG.
	 */
	private static com.esri.arcgis.discovery.logging.Level toDiscoveryLogLevel(Level level) {
		if (level == null)
			return com.esri.arcgis.discovery.logging.Level.WARNING;

		if (level == Level.SEVERE)
			return com.esri.arcgis.discovery.logging.Level.SEVERE;
		if (level == Level.WARNING)
			return com.esri.arcgis.discovery.logging.Level.WARNING;
		if (level == Level.INFO)
			return com.esri.arcgis.discovery.logging.Level.INFO;
		if (level == Level.FINE)
			return com.esri.arcgis.discovery.logging.Level.DEBUG;
		if (level == Level.FINER)
			return com.esri.arcgis.discovery.logging.Level.DEBUG;
		if (level == Level.FINEST)
			return com.esri.arcgis.discovery.logging.Level.DEBUG;
		if (level == Level.OFF)
			return com.esri.arcgis.discovery.logging.Level.OFF;
		return com.esri.arcgis.discovery.logging.Level.WARNING;
	}

}
