// Stand-in for the platform's asynchronous job states (not in this repo).
package com.esri.arcgis.carbon.admin.system;

public enum AsyncJobStatus { SUBMITTED, PROCESSING, COMPLETED, FAILED, CANCELLED, TIMED_OUT }
