/*
 * Servlet context listener that configures the framework when the application starts. It reads two
 * context init parameters. The first is the log level, applied to the framework logger and its
 * handlers. The second is the request parser class name; that class is loaded, checked to be an
 * RRequestParser and registered with RFactory. A missing, unloadable or wrongly typed parser class
 * throws Error, so the application does not start.
 */
package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.rest.framework.util.RUtil;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RContextListener
    implements ServletContextListener
{
    public static final String REQUEST_PARSER_CLASS_PARAM = "com.esri.arcgis.rest.framework.REQUEST_PARSER_CLASS";
    private static final String LOG_LEVEL_PARAM = "com.esri.arcgis.rest.framework.LOG_LEVEL";
    
    public void contextInitialized(ServletContextEvent event)
    {
        ServletContext ctx = event.getServletContext();
        
        // A missing log level parameter falls back to the global logger's level.
        String logLevel = ctx.getInitParameter(LOG_LEVEL_PARAM);
        setLogLevel(toLevel(logLevel));
        
        String parserClassName = ctx.getInitParameter(REQUEST_PARSER_CLASS_PARAM);
        if (RUtil.isEmptyString(parserClassName)) {
            throw new Error("The parameter " + REQUEST_PARSER_CLASS_PARAM + " was not specified");
        }
        Class<?> klass = null;
        try
        {
            klass = Class.forName(parserClassName);
        }
        catch (Exception e)
        {
            throw new Error("Error loading parser class: " + parserClassName, e);
        }
        // The class must be a subtype of RRequestParser so that RFactory.newParser can create it
        // as one; a class that loads but has the wrong type fails here.
        if (!RRequestParser.class.isAssignableFrom(klass)) {
            throw new Error("The specified parser class does not implement RRequestParser: " + parserClassName);
        }
        Class<? extends RRequestParser> parserClass = klass.asSubclass(RRequestParser.class);
        
        // RFactory accepts a parser class only once, so a second initialization within the same
        // class loader throws IllegalStateException.
        RFactory.registerParserClass(parserClass);
        
        RUtil.logger().info("Application initialized");
    }
    
    public void contextDestroyed(ServletContextEvent event)
    {

    }
    
    private static void setLogLevel(Level level)
    {
        Logger logger = RUtil.logger();
        logger.setLevel(level);
        // When the logger passes records to its parent, the parent's handlers are the ones
        // changed, and that affects every logger sharing those handlers.
        Handler[] handlers = logger.getUseParentHandlers() ? logger.getParent().getHandlers() : logger.getHandlers();
        if (handlers != null) {
            for (Handler handler : handlers) {
                // A null level leaves the handler levels as they are, while the logger itself is
                // set to null and so inherits its parent's level.
                if (handler != null && level != null) {
                    handler.setLevel(level);
                }
            }
        }
    }
    
    private static Level toLevel(String levelName)
    {
        if (levelName == null) {
            return Logger.getLogger("global").getLevel();
        }
        // The name is normalized with StringUtil.LOWER and trimmed before it is compared with the
        // lowercase names of the java.util.logging levels.
        String levelNameNorm = StringUtil.normalize(levelName, StringUtil.LOWER).trim();
        if (levelNameNorm.equals("off")) {
            return Level.OFF;
        }
        if (levelNameNorm.equals("severe")) {
            return Level.SEVERE;
        }
        if (levelNameNorm.equals("warning")) {
            return Level.WARNING;
        }
        if (levelNameNorm.equals("info")) {
            return Level.INFO;
        }
        if (levelNameNorm.equals("config")) {
            return Level.CONFIG;
        }
        if (levelNameNorm.equals("fine")) {
            return Level.FINE;
        }
        if (levelNameNorm.equals("finer")) {
            return Level.FINER;
        }
        if (levelNameNorm.equals("finest")) {
            return Level.FINEST;
        }
        if (levelNameNorm.equals("all")) {
            return Level.ALL;
        }
        // An unrecognized name falls back to the global logger's level, which may itself be null.
        return Logger.getLogger("global").getLevel();
    }
}
