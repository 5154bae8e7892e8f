// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: the base
// context listener loads the application's config properties into AppConfig.
package com.esri.commons.web;

import com.esri.commons.web.data.AppConfig;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AppContextListener implements ServletContextListener {

    /** Context parameter naming the config properties file, a class-path resource. */
    public static final String CONFIG_FILE_PARAM = "com.esri.commons.web.CONFIG_FILE";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        String name = event.getServletContext().getInitParameter(CONFIG_FILE_PARAM);
        if (name == null) {
            return;
        }
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException("Config file " + name + " not found on the class path.");
            }
            AppConfig.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read config file " + name + ".", e);
        }
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }
}
