package com.esri.arcgis.rest.framework.multipart;

import com.esri.arcgis.rest.framework.RRequest;

import org.json.JSONObject;

public interface MultipartRequestHandler {

  /**
   * Parses the underlying http request into its multipart items.
   * @param rreq the request to parse
   */
  void parseRequest(RRequest rreq);

  /**
   * Returns the value for a multipart param given the param name.
   * If the param name maps to an uploaded file, <code>null</code> is returned.
   * If the param cannot be found <code>null</code> is returned.
   * @param paramName case insensitive param name
   * @return param value
   */
  String getParamIgnoreCase(String paramName);

  /**
   * Returns an UploadedFile object given a multipart paramName.
   * If <code>paramName</code> is not found, <code>null</code> is returned.
   * @param paramName case insensitive param name
   * @return the uploaded file, or <code>null</code>
   */
  UploadedFile getUploadedFile(String paramName);

  /**
   * Returns all the params on the underlying multipart request
   * as a JSONObject.
   * Uploaded files are stored as the JSON form of UploadedFile objects.
   */
  JSONObject paramsToJson();
}
