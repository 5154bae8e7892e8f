package com.esri.rf;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A handler of a request.
 * <p>Request handler implementations must implement this interface to interact
 * with the framework.</p>
 */
public interface RHandler {

	/**
	 * Implementations can return an HTTP status by throwing HttpException.
	 */
	public void service(RRequest rreq) throws IOException, ServletException;
}
