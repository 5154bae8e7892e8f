// Stand-in for the platform object-store client's logger SPI (com.esri.arcgis.objectstore.logging).
package com.esri.arcgis.objectstore.logging;

public interface ObjectStoreClientLogger {
    void log(ObjectStoreClientLogLevel logLevel, String msg);

    void log(ObjectStoreClientLogLevel logLevel, String msg, Throwable t);
}
