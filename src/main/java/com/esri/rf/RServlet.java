package com.esri.rf;

import com.esri.rf.util.RUtil;
import com.esri.rf.util.RequestWrapper;
import com.esri.rf.util.ResponseWrapper;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The RServlet is a simple processor that handles what is needed to process
 * an HTTP request as a Rest Framework web application.
 * 
 * If the applyUriEncoding init parameter is not given, it is chosen from the
 * server info (true for tomcat); logTime is false by default.
 * 
 * <pre>
 * &lt;web-app..&gt;
 *   &lt;servlet&gt;
 *      &lt;servlet-name&gt;RestServlet&lt;/servlet-name&gt;
 *      &lt;servlet-class&gt;com.esri.rf.RServlet&lt;/servlet-class&gt;
 *      &lt;init-param&gt;
 *      	&lt;param-name&gt;applyUriEncoding&lt;/param-name&gt;
 *      	&lt;param-value&gt;true&lt;/param-value&gt;
 *      &lt;/init-param&gt;
 *      &lt;init-param&gt;
 *	        &lt;param-name&gt;logTime&lt;/param-name&gt;
 *	        &lt;param-value&gt;true&lt;/param-value&gt;
 *		&lt;/init-param&gt;
 *      &lt;load-on-startup&gt;1&lt;/load-on-startup&gt;
 *   &lt;/servlet&gt;
 *   &lt;servlet-mapping&gt;
 *      &lt;servlet-name&gt;RestServlet&lt;/servlet-name&gt;
 *      &lt;url-pattern&gt;/rest/*&lt;/url-pattern&gt;
 *   &lt;/servlet-mapping&gt;
 * &lt;/web-app&gt;
 * </pre>
 * 
 * Pre-handlers registered with the RFactory are run before the request
 * handler.
 */
public class RServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private boolean applyUriEncoding = false;
	private boolean logTime = false;
	private ServletContext context;

	/* (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
	{
	    // tile requests are answered directly by the tile handler
	    if (TileHandler.handleTileRequest(req, res)) return;
	    
		// start timer
		long start = System.currentTimeMillis();
		
		// The tile check above runs before the timer, so tile requests are neither timed nor
		// wrapped.
		RUtil.logger().finest("In RServlet");
		// The encoding must be set before any parameter is read, or the container will already
		// have decoded the parameters with its default encoding.
		try 
		{
			// default to UTF-8 when the request gives no character encoding
			if (RUtil.isEmptyString(req.getCharacterEncoding()))
			    req.setCharacterEncoding("UTF-8");
			
			// wrap the request and response
			RequestWrapper reqWrapper = new RequestWrapper(req, applyUriEncoding);
			ResponseWrapper resWrapper = new ResponseWrapper(reqWrapper, res);
			// req and res are replaced so that the rest of the method and the exception handler
			// all see the wrappers.
			req = reqWrapper;
			res = resWrapper;
			
			// Log request URI, params and headers
			logRequest(req);
			
			// create RRequest instance
			final RRequest rreq = RRequest.newInstance(req, res, context);
			rreq.throwHEIfHTMLandSdDisabled();
			rreq.throwHEIfNotGetorPost();

			// pre-handlers
			final RHandler handler = rreq.getHandler();
			// Pre-handlers run before the null-handler check, so a pre-handler can complete a
			// request that has no handler by calling setRequestComplete(true).
			List<RPreHandler> preHandlers = RFactory.getPreHandlers();
			if (!preHandlers.isEmpty())
			{
				for (RPreHandler preHandler : preHandlers)
					preHandler.preHandle(rreq);
			}
			
			// process the request unless a pre-handler sets the flag to complete the request
			if (!rreq.isRequestComplete())
			{
				// This throws a 400 before the handler is dereferenced on the next line.
				rreq.throwInvalidUrlHE(handler == null); // throw invalid url
				RUtil.logger().finest("Handler: "+handler.getClass().getSimpleName());
				handler.service(rreq);
			}

			// done() is reached only on success. The exception handler calls it on its own paths.
			resWrapper.done();
			if (logTime)
				RUtil.logger().fine("Time (ms): "+(System.currentTimeMillis()-start)+" ("+req.getRequestURI()+")");
		} 
		catch (Throwable e) 
		{
			handleException(e, req, res);
		}
	}

	// Handles exceptions. Non-HttpExceptions are logged and wrapped as HTTP 500.
	// For json/pjson format the error is written as JSON, otherwise the error jsp is forwarded to.
	private void handleException(final Throwable e, final HttpServletRequest req, final HttpServletResponse res) throws ServletException, IOException
	{
		// reset the response and re-apply the origin headers
		try
		{
			// reset() clears the headers set during processing, including the origin headers, so
			// those are applied again.
			res.reset();
			RUtil.processOriginHeader(req, res);
		}
		catch(Exception ignore) {}
		
		// get the base exception as a HttpException
		HttpException he = null;
		if (e instanceof HttpException)
			he = (HttpException)e;
		else
		{
			// Only non-HttpExceptions are logged here, and they are always mapped to status 500.
			RUtil.logger().log(Level.SEVERE, "9003$UNABLE_TO_PROCESS_REQUEST", e);
			he = new HttpException(500, e.getMessage(), e);
		}
		
		// Determine format requested
		String f = RUtil.getParamIgnoreCase("f", req);
		// The raw parameter is tried first. Multipart bodies fall back to the RRequest lookup,
		// which requires that newInstance already ran.
		if (RUtil.isEmptyString(f))
			f = RRequest.getInstance(req).param("f");
		
		// handle the case if json was requested
		if (f != null && ("json".equalsIgnoreCase(f) || "pjson".equalsIgnoreCase(f)))
		{
			// The JSON error is written even if the response is already committed.
			RUtil.jsonObjectResponse(RUtil.errorJson(he, RRequest.getInstance(req)), req, res);
			if (res instanceof ResponseWrapper)
				((ResponseWrapper)res).done();
			return;
		}
		else if (res.isCommitted())
		{
			RUtil.logger().severe("9001$RESPONSE_ALREADY_COMMITTED");
			// Non-HttpExceptions were already logged above, so only HttpExceptions are logged
			// here.
			if (e instanceof HttpException)
				RUtil.logger().log(Level.SEVERE, "9002$EXCEPTION_AFTER_RESPONSE_COMMITTED", e);
			return;
		}
		
		res.setStatus(he.getErrorCode());
		// The error jsp reads the exception from the EXCEPTION attribute.
		req.setAttribute(RRequest.EXCEPTION, he);
		req.getRequestDispatcher(RView.frameworkFilePath("/common/error.jsp")).forward(req, res);
		if (res instanceof ResponseWrapper)
			((ResponseWrapper)res).done();
	}

	// Logs the request URI, query string, parameters and headers if the logging level allows
	private void logRequest(final HttpServletRequest req)
	{
		final Logger logger = RUtil.logger();
		// Nothing is built unless INFO is loggable. Each deeper level adds more detail, but the
		// text is emitted only at FINEST.
		if (!logger.isLoggable(Level.INFO))
			return;

		StringBuilder sb = new StringBuilder();
		sb.append("---- Remote addr="+req.getRemoteAddr());
		
		if (logger.isLoggable(Level.CONFIG))
		{
			sb.append("\nRequest URI: "+req.getRequestURI()+" Query String: "+req.getQueryString());
		
			if (logger.isLoggable(Level.FINE))
			{
				sb.append("\nParameters: ");
				Enumeration<String> names = req.getParameterNames();
				while (names.hasMoreElements())
				{
					String name = names.nextElement();
					// The name must equal "password" or "token" exactly, ignoring case. For
					// example, "Password" is masked, but "user_password" is logged.
					sb.append("["+name+": "+(name.matches("(?i)password|token") ? "<passwords never logged>" : req.getParameter(name))+"] ");
				}
				
				if (logger.isLoggable(Level.FINER))
				{
					sb.append("\nSession ID (SHOULD ALWAYS BE NULL): "+req.getRequestedSessionId());
				
					if (logger.isLoggable(Level.FINEST))
					{
						sb.append("\nHeaders: ");
						Enumeration<String> headerNames = req.getHeaderNames();
						while (headerNames.hasMoreElements())
						{
							String name = headerNames.nextElement();
							// Authorization and Cookie header values are never logged. The match
							// ignores case.
							sb.append("["+name+": "+(name.matches("(?i)authorization|cookie") ? "<not logged>" : req.getHeader(name))+"] ");
						}
					}
				}
			}
		}
		RUtil.logger().finest(sb.toString());
	}

	/* (non-Javadoc)
	 * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
	 */
	public void init(ServletConfig config) throws ServletException
	{
		context = config.getServletContext();
		final String applyUriEncodingParam = config.getInitParameter("applyUriEncoding");
		if (applyUriEncodingParam != null && applyUriEncodingParam.length() > 0)
		{
			try
			{
				// parseBoolean never throws. Any value other than "true", ignoring case, gives
				// false.
				applyUriEncoding = Boolean.parseBoolean(applyUriEncodingParam.trim());
			}
			catch(Exception ignore) {}
		}
		else
		{
			// default based on server info
			String sinfo = context.getServerInfo();
			// Returning here also skips reading the logTime parameter.
			if (sinfo == null)
				return;
			sinfo = sinfo.toLowerCase();
			// Any other server keeps the default of false.
			if (sinfo.contains("tomcat"))
				applyUriEncoding = true;
			else if (sinfo.contains("weblogic") || sinfo.contains("websphere"))
				applyUriEncoding = false;
		}
		
		final String logTimeParam = config.getInitParameter("logTime");
		if (!RUtil.isEmptyString(logTimeParam))
		{
			try
			{
				logTime = Boolean.parseBoolean(logTimeParam.trim());
			}
			catch(Exception ignore) {}
		}
	}
}
