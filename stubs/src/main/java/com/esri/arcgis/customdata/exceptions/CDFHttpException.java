// Stand-in for the custom-data provider error (com.esri.arcgis.customdata.exceptions.CDFHttpException, platform code not in this repository).
package com.esri.arcgis.customdata.exceptions;



public class CDFHttpException extends Exception {
    private final int status;
    public CDFHttpException(int status, String message) { super(message); this.status = status; }
    public int getStatus() { return status; }
}
