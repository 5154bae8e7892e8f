package com.esri.rf;

import com.esri.rf.util.RUtil;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * The servlet context listener provides access to the parser class to be used
 * by R Framework.
 *
 * The context listener reads a parameter provided by the servlet container and
 * registers the named class with {@link RFactory}.
 * The specified class must implement {@link RRequestParser}.
 */
public class RContextListener implements ServletContextListener {

	public static final String REQUEST_PARSER_CLASS_PARAM =
			"com.esri.rf.REQUEST_PARSER_CLASS";
	private static final String LOG_LEVEL_PARAM = "com.esri.rf.LOG_LEVEL";

	@Override
	public void contextInitialized(ServletContextEvent event) {

		ServletContext ctx = event.getServletContext();

		// Set the log level if provided
		String logLevel = ctx.getInitParameter(LOG_LEVEL_PARAM);
		// A missing parameter yields the global logger's level, which may be null. On a
		// java.util.logging Logger, a null level means the level is inherited from the parent.
		setLogLevel(toLevel(logLevel));

		// Load the parser class
		String parserClassName = ctx.getInitParameter(REQUEST_PARSER_CLASS_PARAM);
		if (RUtil.isEmptyString(parserClassName)) {
			// A missing or empty parameter is fatal. Thrown as an Error, it escapes handlers that
			// catch only Exception.
			throw new Error("The parameter " + REQUEST_PARSER_CLASS_PARAM + " was not specified");
		}
		Class<?> klass = null;
		try {
			klass = Class.forName(parserClassName);
		} catch (Exception e) {
			throw new Error("Error loading parser class: " + parserClassName, e);
		}
		// This is checked first so that asSubclass cannot fail with ClassCastException.
		if (!RRequestParser.class.isAssignableFrom(klass)) {
			throw new Error("The specified parser class does not implement RRequestParser: " + parserClassName);
		}

		Class<? extends RRequestParser> parserClass =
				klass.asSubclass(RRequestParser.class);
		// Registration is set-once, so a second initialization in the same class loader throws
		// IllegalStateException.
		RFactory.registerParserClass(parserClass);

		RUtil.logger().info("Application initialized");
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	/**
	 * Sets the log level on the logger and its handlers.
	 */
	private static void setLogLevel(Level level) {

		Logger logger = RUtil.logger();
		logger.setLevel(level);

		// Set level on all handlers
		Handler[] handlers =
				logger.getUseParentHandlers() ? logger.getParent().getHandlers()
				: logger.getHandlers();

		if (handlers != null) {
			for (Handler handler : handlers) {
				if (handler != null && level != null) {
					handler.setLevel(level);
				}
			}
		}
	}

	/**
	 * Converts the specified level name to a Level.
	 * If the name did not match any level or is <code>null</code>, the default
	 * level will be returned.
	 */
	private static Level toLevel(String levelName) {
		if (levelName == null) {
			return Logger.getLogger("global").getLevel();
		}
		// Names are trimmed and case-insensitive. An unrecognized name falls back to the same
		// default as null.
		levelName = levelName.trim().toLowerCase();

		if (levelName.equals("off")) {
			return Level.OFF;
		} else if (levelName.equals("severe")) {
			return Level.SEVERE;
		} else if (levelName.equals("warning")) {
			return Level.WARNING;
		} else if (levelName.equals("info")) {
			return Level.INFO;
		} else if (levelName.equals("config")) {
			return Level.CONFIG;
		} else if (levelName.equals("fine")) {
			return Level.FINE;
		} else if (levelName.equals("finer")) {
			return Level.FINER;
		} else if (levelName.equals("finest")) {
			return Level.FINEST;
		} else if (levelName.equals("all")) {
			return Level.ALL;
		}

		return Logger.getLogger("global").getLevel();
	}
}
