/*
 * Runs four admin operations on the shared ServerInterceptorLoader singleton: loading one
 * enterprise interceptor by file name, loading all registered ones, cleaning one by name, and
 * cleaning all of them. Each branch logs at finest level, delegates to the loader, and answers
 * with a success JSON of true. Any exception is caught, logged with its message, and answered with
 * success false instead of being thrown to the caller. A request whose operation matches none of
 * the four gets no response from this handler.
 */
package com.esri.arcgis.rest.handler.root.admin.interceptor;

import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.interceptor.ServerInterceptorLoader;
import com.esri.arcgis.rest.framework.util.RUtil;

import jakarta.servlet.ServletException;

import java.io.IOException;

/**
 * REST handler that loads and cleans enterprise interceptors.
 */
public class RestServerServicesInterceptorHandler implements RHandler
{
	public RestServerServicesInterceptorHandler()
	{
	}
	
	@Override
	public void service(RRequest rreq) throws IOException, ServletException
	{	
		// Operations are tested in order and only the first match runs; each branch writes exactly
		// one JSON response.
		if (rreq.isOperation("loadEnterpriseInterceptor"))
		{
         try
         {
            // The parameter goes to the loader unchecked; if it is null or names nothing loadable,
            // any exception the loader throws becomes a success false reply.
            String interceptorFileName = rreq.param("interceptorFileName");
            RUtil.logger().finest("RestServerServicesInterceptorHandler.loadEnterpriseInterceptor - " + interceptorFileName);
            ServerInterceptorLoader.getInstance().loadEnterpriseInterceptor(interceptorFileName);
            rreq.jsonObjectResponse(RUtil.successJson(true));
            
         }
         catch (Exception ex)
         {
            // Only the exception message is kept, and at finest level, so at default log levels
            // the client's success false is the only visible sign of failure.
            RUtil.logger().finest("Unable to load enterprise interceptor: " + ex.getMessage());
            
				rreq.jsonObjectResponse(RUtil.successJson(false));
         }
		}
		else if (rreq.isOperation("loadRegisteredEnterpriseInterceptors"))
      {
         try
         {
            RUtil.logger().finest("RestServerServicesInterceptorHandler.loadRegisteredEnterpriseInterceptors");
            ServerInterceptorLoader.getInstance().loadRegisteredEnterpriseInterceptors();
            rreq.jsonObjectResponse(RUtil.successJson(true));
         }
         catch (Exception ex)
         {
            RUtil.logger().finest("Unable to load enterprise interceptors: " + ex.getMessage());
            
            rreq.jsonObjectResponse(RUtil.successJson(false));
         }
      }
		else if (rreq.isOperation("cleanEnterpriseInterceptor"))
      {
         try
         {
            // As with loading, the name is not validated here; the loader decides what an unknown
            // or missing name does.
            String interceptorName = rreq.param("interceptorName");
            RUtil.logger().finest("RestServerServicesInterceptorHandler.cleanEnterpriseInterceptor - " + interceptorName);
            ServerInterceptorLoader.getInstance().cleanEnterpriseInterceptor(interceptorName);
            rreq.jsonObjectResponse(RUtil.successJson(true));
         }
         catch (Exception ex)
         {
            RUtil.logger().finest("Unable to clean enterprise interceptor: " + ex.getMessage());
            
            rreq.jsonObjectResponse(RUtil.successJson(false));
         }
      }
      else if (rreq.isOperation("cleanRegisteredEnterpriseInterceptors"))
      {
         try
         {
            RUtil.logger().finest("RestServerServicesInterceptorHandler.cleanRegisteredEnterpriseInterceptors");
            // The operation name says "registered", but the loader method called is
            // cleanEnterpriseInterceptors, which takes no argument.
            ServerInterceptorLoader.getInstance().cleanEnterpriseInterceptors();
            rreq.jsonObjectResponse(RUtil.successJson(true));
         }
         catch (Exception ex)
         {
            RUtil.logger().finest("Unable to clean enterprise interceptors: " + ex.getMessage());
            
            rreq.jsonObjectResponse(RUtil.successJson(false));
         }
      }
		
	}
}
