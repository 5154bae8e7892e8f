/*
 * Runs a request through a list of enterprise interceptors one at a time, then hands it to the
 * servlet FilterChain. Each interceptor continues by calling intercept on this chain again, and
 * the shared iterator advances one interceptor per call. When none remain, the current request and
 * response are stored in the proxies, which then go to doFilter. Interceptors must be added, and
 * both proxies set, before the first intercept call.
 */
package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;
import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptorChain;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ServerServicesInterceptorChain implements IServerServicesInterceptorChain
{
	private FilterChain filterChain;
	private List<IServerServicesInterceptor> interceptors = new ArrayList<IServerServicesInterceptor>();
	/**
	 * Created on the first intercept. Its presence marks the chain as started, after which
	 * addEnterpriseInterceptor throws IllegalStateException.
	 */
	private Iterator<IServerServicesInterceptor> iterator;
	/**
	 * Exposed through isRestRequestChain, which RestServerServicesInterceptorHelper.isRestRequest
	 * reads.
	 */
	private boolean restRequestChain = false;
	private Logger logger = null;

	private InterceptorRequestProxy requestProxy;
	private InterceptorResponseProxy responseProxy;

	public ServerServicesInterceptorChain(FilterChain filterChain, boolean isRestRequestChain) 
	{
		this.filterChain = filterChain;
		this.restRequestChain = isRestRequestChain;
		logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());
	}

	@Override
	public void intercept(IInterceptorRequest request, IInterceptorResponse response) 
			throws IOException, ServletException 
	{
		if (this.iterator == null) 
		{
			this.iterator = interceptors.iterator();
		}

		// An interceptor that does not call back into intercept ends the chain there, and the
		// servlet filter chain never runs.
		if (this.iterator.hasNext()) 
		{
			this.iterator.next().intercept(request, response, this);
		} 
		else 
		{
			// all interceptors ran: continue with the servlet filter chain
			requestProxy.setInterceptorRequest(request);
			responseProxy.setInterceptorResponse(response);

			// Passing the proxies lets later filters see whatever request and response the last
			// interceptor handed on.
			filterChain.doFilter(requestProxy, responseProxy);
		}
	}

	@Override
	public boolean isRestRequestChain() {
		return restRequestChain;
	}

	void addEnterpriseInterceptor(IServerServicesInterceptor interceptor)
	{
		if (this.iterator != null) 
		{
			throw new IllegalStateException();
		}

		interceptors.add(interceptor);

	}


	public void setRequestProxy(InterceptorRequestProxy requestProxy) {
		this.requestProxy = requestProxy;
	}

	public void setResponseProxy(InterceptorResponseProxy responseProxy) {
		this.responseProxy = responseProxy;
	}


	public InterceptorRequestProxy getRequestProxy() {
		return requestProxy;
	}

	private InterceptorResponseProxy getResponseProxy() {
		return responseProxy;
	}

}
