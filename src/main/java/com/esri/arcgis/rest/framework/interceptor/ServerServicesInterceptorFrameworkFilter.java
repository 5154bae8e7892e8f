/*
 * Servlet filter that finds the enterprise interceptors matching the request URL. When there are
 * any, it runs the request through a new ServerServicesInterceptorChain before the rest of the
 * filter chain; otherwise the request passes straight through. Any failure, including from
 * interceptors or later filters, is rethrown as ServletException.
 */
package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

public class ServerServicesInterceptorFrameworkFilter implements Filter {

	private boolean isRestRequestChain;
	
	public void init(FilterConfig filterConfig) throws ServletException {
		
		// The appName init parameter must be present, or init throws NullPointerException. "rest"
		// in any case marks chains as REST request chains; any other value leaves the flag false.
		if(filterConfig.getInitParameter("appName").equalsIgnoreCase("rest"))
		{
			isRestRequestChain = true;
		}
		
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException 
	{
		
		try {
			// The full request URL, including scheme and host, is what the url patterns are tested
			// against by substring.
			List<IServerServicesInterceptor> matchingInterceptors = ServerInterceptorLoader.getInstance().getMatchingInterceptors(((HttpServletRequest)servletRequest).getRequestURL().toString());
			
			if(matchingInterceptors==null || matchingInterceptors.size()<=0)
			{
				filterChain.doFilter(servletRequest, servletResponse);
			}
			else
			{			
				// A new chain is built per request because its iterator holds the request's
				// position in the interceptor list.
				ServerServicesInterceptorChain enterpriseInterceptorFilterChain = new ServerServicesInterceptorChain(filterChain, isRestRequestChain);

				for(IServerServicesInterceptor interceptor : matchingInterceptors)
				{
					enterpriseInterceptorFilterChain.addEnterpriseInterceptor(interceptor);
				}

				InterceptorRequest interceptorRequest = new InterceptorRequest((HttpServletRequest)servletRequest);
				InterceptorResponse interceptorResponse = new InterceptorResponse((HttpServletResponse)servletResponse);

				// The chain later stores the request and response that the last interceptor passed
				// into these proxies, before calling doFilter.
				InterceptorRequestProxy requestProxy = new InterceptorRequestProxy((HttpServletRequest)servletRequest, interceptorRequest);
				InterceptorResponseProxy responseProxy = new InterceptorResponseProxy((HttpServletResponse)servletResponse);

				enterpriseInterceptorFilterChain.setRequestProxy(requestProxy);
				enterpriseInterceptorFilterChain.setResponseProxy(responseProxy);
				enterpriseInterceptorFilterChain.intercept(interceptorRequest, interceptorResponse);
			}

		} catch (Throwable t) {
			throw new ServletException(t);
		}

	}

	public void destroy() {

	}

}
