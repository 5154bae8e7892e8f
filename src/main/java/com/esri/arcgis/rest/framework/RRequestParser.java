/*
 * Chooses the `RHandler` for a request from the request and its URI strings.
 */
package com.esri.arcgis.rest.framework;

import java.util.List;

public interface RRequestParser {
    public RHandler parseRequest(RRequest rreq, List<String> reqURIs);

}
