package com.esri.arcgis.rest.server;

/**
 * Implementations come from AGSConnector.getService and receive the request objects that delegate
 * to them.
 */
public interface AGSService {

	/**
	 * Handles the given request for this AGS service.
	 */
	public AGSResponse handleRequest(AGSRequest request);
	public AGSSchemaResponse getSchema(AGSSchemaRequest request);

}
