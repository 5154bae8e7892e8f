// Stand-in for the platform's config-store kinds (not in this repo).
package com.esri.arcgis.carbon.persistence;

public enum ConfigPersistenceType { FILESYSTEM }
