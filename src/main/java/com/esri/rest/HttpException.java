package com.esri.rest;

import javax.servlet.http.HttpServletResponse;

/** An error the REST handler answers with an HTTP status (500 unless given). */
public class HttpException extends RuntimeException {
	private final int status;

	public HttpException(int status, String message) {
		super(message);
		this.status = status;
	}

	public HttpException(String message) {
		this(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}

	public HttpException(String message, Exception cause) {
		super(message, cause);
		this.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
	}

	public int getStatus() {
		return status;
	}
}
