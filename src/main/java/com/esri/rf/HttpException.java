package com.esri.rf;

/**
 * An exception that includes an HTTP response code. It can be created by
 * request handler implementations in order to return an HTTP status code.
 */
public final class HttpException extends RException {
	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final int errorSubCode;

	public HttpException(String message) {
		// The status defaults to 500 when none is given.
		this(500, message, null);
	}

	public HttpException(int errorCode, String message) {
		this(errorCode, message, null);
	}
	
	public HttpException(int errorCode, int errorSubCode, String message) {
		this(errorCode, errorSubCode, message, null);
	}

	public HttpException(String message, Throwable cause) {
		this(500, message, cause);
	}

	public HttpException(int errorCode, String message, Throwable cause) {
		// A sub code of -1 is what every constructor without a sub code passes.
		this(errorCode, -1, message, cause);
	}

	public HttpException(int errorCode, int errorSubCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
		this.errorSubCode = errorSubCode;
	}

	/**
	 * The HTTP response code associated with this exception.
	 */
	public int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * The error sub code associated with this exception.
	 */
	public int getErrorSubCode() {
		return errorSubCode;
	}

	@Override
	public String toString() {
		// The text is the status code and message, without the class name.
		return errorCode + ": " + getMessage();
	}
}
