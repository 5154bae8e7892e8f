// Stand-in for the platform's admin exception (com.esri.arcgis.carbon.admin, not in this repo): unchecked, keeps the log code.
package com.esri.arcgis.carbon.admin;

import com.esri.arcgis.carbon.logging.LogCode;

public class AdminException extends RuntimeException {

	private int code = 500;

	public AdminException(String message) { super(message); }

	public AdminException(String message, Throwable cause) { super(message, cause); }

	public AdminException(Throwable cause) {
		super(cause instanceof AdminException ? cause.getMessage() : String.valueOf(cause), cause);
		if (cause instanceof AdminException) code = ((AdminException) cause).getCode();
	}

	public AdminException(LogCode logCode) { super(logCode.message()); code = logCode.value(); }

	public AdminException(LogCode logCode, Throwable cause) { super(logCode.message(), cause); code = logCode.value(); }

	public int getCode() { return code; }

	/** The HTTP status the admin API answers with. */
	public AdminException setHttpErrorCode(int httpErrorCode) { code = httpErrorCode; return this; }
}
