// Stand-in for the platform's job priorities (not in this repo).
package com.esri.arcgis.carbon.admin.system;

public enum Priority { HIGH, MEDIUM, LOW }
