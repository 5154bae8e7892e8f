// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: the
// application's config properties. A system property of the same name overrides a file value.
package com.esri.commons.web.data;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AppConfig {

    private static final Properties PROPERTIES = new Properties();

    private AppConfig() {
    }

    public static void load(InputStream in) throws IOException {
        PROPERTIES.load(in);
    }

    public static String getProperty(String key) {
        return System.getProperty(key, PROPERTIES.getProperty(key));
    }

    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }
}
