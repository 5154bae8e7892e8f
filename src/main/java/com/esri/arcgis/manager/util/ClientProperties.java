package com.esri.arcgis.manager.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the command-line client: system properties first, then the file named by the system property
 * {@code manager.client.properties} (default {@code client.properties} in the working directory).
 */
public final class ClientProperties {

    private static Properties properties;

    private ClientProperties() {
    }

    private static synchronized Properties load() {
        if (properties == null) {
            properties = new Properties();
            File file = new File(System.getProperty("manager.client.properties", "client.properties"));
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                } catch (IOException e) {
                    // no settings: defaults apply
                }
            }
        }
        return properties;
    }

    public static String getProperty(String key, String defaultValue) {
        if (key == null || key.isEmpty()) {
            return defaultValue;
        }
        return System.getProperty(key, load().getProperty(key, defaultValue));
    }
}
