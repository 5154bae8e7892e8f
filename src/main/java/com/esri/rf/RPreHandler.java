package com.esri.rf;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * A pre-handler that can intercept a request before the main handler.
 * <p>Pre-handlers intercept requests before the main handler is invoked. This
 * can be used to implement functionality such as authorization and
 * authentication.</p>
 * <p>To register a pre-handler, a web application's servlet context listener
 * should use {@link RFactory#registerPreHandler(com.esri.rf.RPreHandler) }.</p>
 */
public interface RPreHandler {

	/**
	 * RFactory.getPreHandlers lists every registered pre-handler in registration order.
	 * Registering the same instance twice lists it twice.
	 */
	public void preHandle(RRequest rreq) throws IOException, ServletException;
}
