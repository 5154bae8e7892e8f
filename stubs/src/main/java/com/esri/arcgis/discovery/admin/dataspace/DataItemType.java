// Stand-in for the platform data item types (com.esri.arcgis.discovery.admin.dataspace.DataItemType, platform code not in this repository).
package com.esri.arcgis.discovery.admin.dataspace;



public enum DataItemType { FOLDER, CLOUD_STORE, OBJECT_STORE, EGDB, NOSQL }
