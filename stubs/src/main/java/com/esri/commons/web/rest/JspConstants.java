// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: page
// settings, read from the application's config properties.
package com.esri.commons.web.rest;

import com.esri.commons.web.data.AppConfig;

public class JspConstants extends JstlConstants {

    private static final long serialVersionUID = 1L;

    public static final String APPLICATION_TITLE = AppConfig.getProperty("app.title", "");

    public static final String APPLICATION_TITLE_BAR = AppConfig.getProperty("app.title.bar", APPLICATION_TITLE);

    public static final String APPLICATION_HOME_LABEL = AppConfig.getProperty("app.home.label", "Home");

    /** Cache-Control max-age in seconds, or null. */
    public static final String CACHE_EXPIRATION_TIME = AppConfig.getProperty("cache.expiration.time");

    public static final String DEFAULT_PAGE = "/";
}
