// Stand-in for the router to the custom-data provider host: that host (a separate server) is not run here, so every call ends in its error (com.esri.arcgis.customdata.rest.CDFRouter, platform code not in this repository).
package com.esri.arcgis.customdata.rest;



import com.esri.arcgis.customdata.entities.CDFMessages;
import com.esri.arcgis.customdata.exceptions.CDFHttpException;

public class CDFRouter {
    public static CDFResponse route(CDFRequest r) throws CDFHttpException {
        throw new CDFHttpException(502, CDFMessages.PROVIDER_NOT_REACHABLE.message() + " (" + r.getProtocol() + "://" + r.getHost() + ":" + r.getPort() + ")");
    }
}
