// Stand-in for the platform's HTTP client exception (not in this repo): an HTTP status and message.
package com.esri.arcgis.carbon.admin.util;

public class HttpException extends RuntimeException {
	private final int statusCode;
	public HttpException(int statusCode, String message) { super(message); this.statusCode = statusCode; }
	public int getStatusCode() { return statusCode; }
}
