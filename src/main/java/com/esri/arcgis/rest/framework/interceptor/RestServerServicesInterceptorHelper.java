/*
 * Gives enterprise interceptors facts about the current request: the caller's user name and roles,
 * the service type, name, provider and operation, plus gzip helpers for response bodies. Each
 * lookup first unwraps the interceptor request and response to the servlet objects inside them,
 * then asks WebSecurityManager, or an RRequest built from those servlet objects. After a lookup,
 * the "com.esri.arcgis.rest.framework.RRequest" attribute is removed from the servlet request.
 * Most failures are caught and returned as null or an empty list rather than thrown.
 */
package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorHelper;
import com.esri.arcgis.enterprise.interceptor.server.ServerServicesInterceptorRequestWrapper;
import com.esri.arcgis.enterprise.interceptor.server.ServerServicesInterceptorResponseWrapper;
import com.esri.arcgis.rest.framework.RRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang3.StringUtils;

public class RestServerServicesInterceptorHelper implements IServerServicesInterceptorHelper {

	
	/**
	 * Authenticates by passing the single name "agstoken" and returns the user that
	 * WebSecurityManager then reports. An exception from authentication or getUser yields null. A
	 * failure while unwrapping the request or response escapes as a RuntimeException, because the
	 * two extract calls sit outside the try.
	 */
	public String getUsername(IInterceptorRequest request, IInterceptorResponse response)
	{
		HttpServletRequest httpServletRequest = extractServletRequest(request);
		HttpServletResponse httpServletResponse = extractServletResponse(response);
		
		String userName = null;
		try {
			WebSecurityManager securityManager = new WebSecurityManager(httpServletRequest, httpServletResponse);
			if(securityManager!=null)
			{
				securityManager.authenticate(new String[] { "agstoken" });
				userName = securityManager.getUser();
			}
			// Removing the attribute is reached only when authentication and getUser did not
			// throw. Its own errors are ignored, so the user already found is still returned.
			try{
				httpServletRequest.removeAttribute("com.esri.arcgis.rest.framework.RRequest");
				}
				catch(Exception ignored)
				{
					// ignore
				}
		} catch (Exception e) {
		}
		
		return userName;

	}

	/**
	 * Follows the same flow as getUsername but returns the role list. The list starts empty, so a
	 * caught failure gives an empty list rather than null.
	 */
	public List<String> getUserRole(IInterceptorRequest request, IInterceptorResponse response)
	{
		HttpServletRequest httpServletRequest = extractServletRequest(request);
		HttpServletResponse httpServletResponse = extractServletResponse(response);
		
		List<String> userRoles = new ArrayList<String>();

		try {

			WebSecurityManager securityManager = new WebSecurityManager(httpServletRequest, httpServletResponse);
			if(securityManager!=null)
			{
				securityManager.authenticate(new String[] { "agstoken" });
				userRoles = securityManager.getRoles();
			}
			try{
			httpServletRequest.removeAttribute("com.esri.arcgis.rest.framework.RRequest");
			}
			catch(Exception ignored)
			{
				// ignore
			}
		} catch (Exception e) {
		}


		return userRoles;


	}

	/**
	 * Returns the "serviceType" named token of an RRequest built from the servlet request,
	 * response and context. Any failure, including unwrapping, returns null.
	 */
	public String getServiceType(IInterceptorRequest request, IInterceptorResponse response) {

		try {
			HttpServletRequest httpServletRequest = extractServletRequest(request);
			HttpServletResponse httpServletResponse = extractServletResponse(response);

			RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
			String serviceType = "";
			
			try{
				httpServletRequest.removeAttribute("com.esri.arcgis.rest.framework.RRequest");
				}
				catch(Exception ignored)
				{
					// ignore
				}
			
			serviceType = rr.getNamedToken("serviceType");
			return serviceType;
		} catch (Exception e) {
			return null;
		}

	}

	/**
	 * Resolves the provider of the addressed service through ServiceManager. Returns null when
	 * serviceName or serviceType is null or empty, when no service matches, or on any exception.
	 */
	public String getServiceProviderType(IInterceptorRequest request, IInterceptorResponse response) {

		try {
			HttpServletRequest httpServletRequest = extractServletRequest(request);
			HttpServletResponse httpServletResponse = extractServletResponse(response);

			RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
			String serviceName = "";
			String serviceType = "";
			
			try{
				httpServletRequest.removeAttribute("com.esri.arcgis.rest.framework.RRequest");
				}
				catch(Exception ignored)
				{
					// ignore
				}
			
			serviceName = rr.getNamedToken("serviceName");
			serviceType = rr.getNamedToken("serviceType");
			// The double negation makes this branch run when either token is null or empty.
			if(!StringUtils.isNotEmpty(serviceName) || !StringUtils.isNotEmpty(serviceType))
			{
				return null;
			}
			else
			{				

				String folderName = null;
				// A name with a folder, e.g. "Maps/Roads", splits into folder "Maps" and service
				// "Roads". A bare "Roads" leaves folderName null. Parts after the second are
				// dropped, so "a/b/c" gives folder "a" and service "b".
				String[] serviceNameParts = serviceName.split("/");
				if(serviceNameParts.length>1)
				{
					folderName = serviceNameParts[0];
					serviceName = serviceNameParts[1];
				}

				Service service = ServiceManager.getInstance().getService(folderName, serviceName, serviceType);

				if(service==null)
				{
					return null;
				}
				else
				{
					return service.getProvider();
				}
			}

		} catch (Exception e) {
			return null;
		}

	}


	/**
	 * Returns the "serviceName" token as read, without the folder split done in
	 * getServiceProviderType. Returns null on any failure.
	 */
	public String getServiceName(IInterceptorRequest request, IInterceptorResponse response) {

		try {
			HttpServletRequest httpServletRequest = extractServletRequest(request);
			HttpServletResponse httpServletResponse = extractServletResponse(response);

			RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
			String serviceName = "";
			
			try{
				httpServletRequest.removeAttribute("com.esri.arcgis.rest.framework.RRequest");
				}
				catch(Exception ignored)
				{
					// ignore
				}
						
			serviceName = rr.getNamedToken("serviceName");			
			return serviceName;
			
		} catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * Returns the "operation" named token of the RRequest, or null on any failure.
	 */
	public String getOperationName(IInterceptorRequest request, IInterceptorResponse response) {

		try {
			HttpServletRequest httpServletRequest = extractServletRequest(request);
			HttpServletResponse httpServletResponse = extractServletResponse(response);

			RRequest rr = RRequest.newInstance(httpServletRequest, httpServletResponse, httpServletRequest.getServletContext());
			String operationName = "";
			
			try{
				httpServletRequest.removeAttribute("com.esri.arcgis.rest.framework.RRequest");
				}
				catch(Exception ignored)
				{
					// ignore
				}
			
			operationName = rr.getNamedToken("operation");
			return operationName;
		} catch (Exception e) {
			return null;
		}

	}


	/**
	 * The cast means only ServerServicesInterceptorChain instances are accepted; any other chain
	 * implementation throws ClassCastException. The flag comes from the filter's appName init
	 * parameter.
	 */
	public boolean isRestRequest(IInterceptorRequest servletRequest,
			IServerServicesInterceptorChain enterpriseInterceptorChain) {
		ServerServicesInterceptorChain interceptorChain = (ServerServicesInterceptorChain)enterpriseInterceptorChain;
		if(interceptorChain.isRestRequestChain())
		{
			return true;
		}
		return false;
	}


	/**
	 * Reads the whole gzip stream into memory in 1 KB chunks and decodes the result as UTF-8.
	 * Input that is not gzip makes the GZIPInputStream constructor throw IOException.
	 */
	public String getDecompressedResponseData(byte[] compressedArray) throws IOException {
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(compressedArray);
		GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);		
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte [] buffer = new byte [1024];
		int len;
		try {
			while ((len = gzipInputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, len);
			}
		} finally {
			gzipInputStream.close();
		}
		return outputStream.toString("UTF-8");
	}

	
	/**
	 * Encodes the string as UTF-8 and gzips it into a byte array. close() must run before
	 * toByteArray so that the gzip trailer is written into byteStream.
	 */
	public byte[] getCompressedResponseData(String uncompressedData) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteStream);
		gzipOutputStream.write(uncompressedData.getBytes(StandardCharsets.UTF_8));
		gzipOutputStream.close();
		return byteStream.toByteArray();
	}

	/**
	 * True only when the Content-Encoding header is exactly "gzip", ignoring case. matches needs
	 * the whole value to match, so "gzip, deflate" or "x-gzip" give false.
	 */
	public boolean isOutputStreamCompressed(IInterceptorRequest request, IInterceptorResponse response) {
		String cEncoding = response.getHeader("Content-Encoding");
		if (cEncoding != null && cEncoding.matches("(?i)gzip")) {
			return true;
		}
		else
		{
			return false;
		}		
	}


	/**
	 * Walks ServerServicesInterceptorRequestWrapper layers through getAppInterceptorRequest, then
	 * calls getHttpServletRequest through a method handle. A null input gives null. A non-wrapper
	 * object along the way, or a missing method, surfaces as a RuntimeException.
	 */
	private HttpServletRequest extractServletRequest(IInterceptorRequest request) {

		if(request==null)
		{
			return null;
		}

		try {
			// unwrap until the framework's own InterceptorRequest is reached
			while(!request.getClass().getSimpleName().equals("InterceptorRequest"))
			{
				request = ((ServerServicesInterceptorRequestWrapper)request).getAppInterceptorRequest();
			}
			
			// The lookup has this class's access rights, so getHttpServletRequest must be
			// reachable from this package. It must also take no parameters and return exactly
			// HttpServletRequest.
			MethodHandles.Lookup lookup =  MethodHandles.lookup();
			MethodType methodType = MethodType.methodType(HttpServletRequest.class);
			MethodHandle methodHandle =  lookup.findVirtual(request.getClass(), "getHttpServletRequest", methodType);

			return (HttpServletRequest)methodHandle.invoke(request);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}		
	}

	/**
	 * Mirrors extractServletRequest for responses. It unwraps
	 * ServerServicesInterceptorResponseWrapper layers and then calls getHttpServletResponse. Null
	 * gives null, and other failures become RuntimeException.
	 */
	private HttpServletResponse extractServletResponse(IInterceptorResponse response) {
				
		if(response==null)
		{
			return null;
		}

		try {
			// unwrap until the framework's own InterceptorResponse is reached
			while(!response.getClass().getSimpleName().equals("InterceptorResponse"))
			{
				response = ((ServerServicesInterceptorResponseWrapper)response).getAppInterceptorResponse();
			}
			
			MethodHandles.Lookup lookup =  MethodHandles.lookup();
			MethodType methodType = MethodType.methodType(HttpServletResponse.class);
			MethodHandle methodHandle =  lookup.findVirtual(response.getClass(), "getHttpServletResponse", methodType);

			return (HttpServletResponse)methodHandle.invoke(response);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

}
