/*
 * Management interface that SoeManager implements: lists extension jars with their status,
 * registers or unregisters a jar, and tests whether an extension is registered.
 */
package com.esri.arcgis.manager.admin.beans;

import com.esri.arcgis.manager.admin.ExtensionModule;

import java.util.List;

/**
 * Manager SOE bean details
 *
 */
public interface SoeManagerMBean {
    List<ExtensionModule> getSOEJars();
    void addSOE(String jarFile, String fileName);
    void removeSOE(String jarFile, String fileName);
    boolean isSOEAdded(String soeName, String extensionType);
}
