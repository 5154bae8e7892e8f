// Stand-in for the platform async job states (com.esri.arcgis.discovery.admin.system.AsyncJobStatus, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



public enum AsyncJobStatus { SUBMITTED, EXECUTING, COMPLETED, FAILED }
