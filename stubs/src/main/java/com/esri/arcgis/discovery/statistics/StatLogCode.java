// Stand-in for the platform statistics codes (com.esri.arcgis.discovery.statistics.StatLogCode, platform code not in this repository).
package com.esri.arcgis.discovery.statistics;



public enum StatLogCode { REQUEST_RECEIVED, SUCCESS, FAILED, RESPONSE_TIME, SERVICE_USED }
