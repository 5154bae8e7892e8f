/*
 * Wraps a servlet request so that an interceptor request can take over individual accessors while
 * the rest keep the container's values. Each override runs a reflective lookup on the
 * interceptor's current runtime class at call time, with nothing cached. It then either calls the
 * interceptor through its interface or falls back to the superclass, which forwards to the wrapped
 * request. The check is made per method and per exact parameter list, so related accessors are
 * decided independently. Accessors not overridden here come from the wrapped request.
 */
package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorRequest;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.Part;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;

/**
 * Request wrapper that answers each call from the interceptor request where its class supports
 * that call, and from the wrapped request otherwise.
 */
public class InterceptorRequestProxy extends HttpServletRequestWrapper{
	/**
	 * Read afresh by every override, so whichever interceptor is set at the moment of a call
	 * answers it; no values from it are cached.
	 */
	private IInterceptorRequest interceptorRequest;

	/**
	 * interceptorRequest must not be null. Every override below dereferences it, and the resulting
	 * NullPointerException is not caught.
	 */
	public InterceptorRequestProxy(HttpServletRequest request, IInterceptorRequest interceptorRequest) {
		super(request);
		this.interceptorRequest = interceptorRequest;
	}

	public IInterceptorRequest getInterceptorRequest() {
		return interceptorRequest;
	}

	/**
	 * Replacing the interceptor changes the source of every later call, including for callers that
	 * already hold this wrapper.
	 */
	public void setInterceptorRequest(IInterceptorRequest interceptorRequest) {
		this.interceptorRequest = interceptorRequest;
	}
	
	/**
	 * getDeclaredMethod with the method's name and parameter types finds a method declared directly
	 * on the interceptor's runtime class, not an inherited one. When one is found the interceptor
	 * answers. Otherwise NoSuchMethodException is swallowed and the wrapped request answers.
	 * Exceptions thrown by the interceptor's own method reach the caller. Every override below
	 * follows this pattern.
	 */
	@Override
	public String getHeader(String name) {
		try {
			// getDeclaredMethod either returns a Method or throws, so reaching the next line means
			// the runtime class declares getHeader(String) itself. Example: if class B extends A
			// and only A declares getHeader, the lookup on B throws and the wrapped request's
			// header is returned. Other reflection errors, such as SecurityException, are not
			// caught and reach the caller.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getHeader", String.class);
			if(method != null){
				// The Method found is not invoked; the interface call dispatches normally to the
				// runtime class's implementation.
				return interceptorRequest.getHeader(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getHeader(name);
	}
	
	@Override
	public Enumeration<String> getHeaders(String name) {
		try {
			// Decided apart from getHeader. An interceptor declaring only getHeader(String)
			// answers getHeader("X"), while getHeaders("X") and getHeaderNames come from the
			// wrapped request, so the three can disagree.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getHeaders", String.class);
			if(method != null){
				return interceptorRequest.getHeaders(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getHeaders(name);
	}
	
	@Override
	public Enumeration<String> getHeaderNames() {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getHeaderNames");
			if(method != null){
				return interceptorRequest.getHeaderNames();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getHeaderNames();
	}

	@Override
	public String getMethod() {
		try {
			// When the interceptor's class declares getMethod, callers see its HTTP method
			// whatever the wrapped request's method is.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getMethod");
			if(method != null){
				return interceptorRequest.getMethod();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getMethod();
	}

	@Override
	public Collection<Part> getParts() throws IOException, ServletException {
		// Each accessor is checked on its own. Parts or parameters may therefore come from the
		// interceptor while the body stream or reader comes from the wrapped request, or the
		// reverse.
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getParts");
			if(method != null){
				return interceptorRequest.getParts();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getParts();
	}

	@Override
	public Part getPart(String name) throws IOException, ServletException {
		try {
			// The lookup matches the parameter list exactly, so getPart(String) is checked apart
			// from getParts(), and a part listed by one may be absent from the other.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getPart", String.class);
			if(method != null){
				return interceptorRequest.getPart(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getPart(name);
	}

	@Override
	public String getRequestURI() {
		try {
			// Only getRequestURI is overridden among the path accessors, so other path values
			// still come from the wrapped request and need not match this URI.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getRequestURI");
			if(method != null){
				return interceptorRequest.getRequestURI();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getRequestURI();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		try {
			// When the interceptor answers, this call does not obtain the wrapped request's body
			// stream.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getInputStream");
			if(method != null){
				return interceptorRequest.getInputStream();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getInputStream();
	}

	@Override
	public BufferedReader getReader() throws IOException {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getReader");
			if(method != null){
				return interceptorRequest.getReader();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getReader();
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		try {
			// Like headers, parameters are decided per method. An interceptor declaring only
			// getParameterMap changes that map, while getParameter, getParameterValues and
			// getParameterNames still read the wrapped request.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getParameterMap");
			if(method != null){
				return interceptorRequest.getParameterMap();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getParameterMap();
	}

	@Override
	public String getParameter(String name) {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getParameter", String.class);
			if(method != null){
				return interceptorRequest.getParameter(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getParameter(name);
	}

	@Override
	public String[] getParameterValues(String name) {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getParameterValues", String.class);
			if(method != null){
				return interceptorRequest.getParameterValues(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getParameterValues(name);
	}

	@Override
	public Enumeration<String> getParameterNames() {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getParameterNames");
			if(method != null){
				return interceptorRequest.getParameterNames();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getParameterNames();
	}

	@Override
	public String getCharacterEncoding() {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getCharacterEncoding");
			if(method != null){
				return interceptorRequest.getCharacterEncoding();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getCharacterEncoding();
	}

	@Override
	public int getContentLength() {
		try {
			// Checked apart from getContentLengthLong. An interceptor declaring only
			// getContentLength() and returning 10 makes this return 10, while getContentLengthLong
			// returns the wrapped request's length.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getContentLength");
			if(method != null){
				return interceptorRequest.getContentLength();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getContentLength();
	}

	@Override
	public long getContentLengthLong() {
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getContentLengthLong");
			if(method != null){
				return interceptorRequest.getContentLengthLong();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getContentLengthLong();
	}

	@Override
	public String getContentType() {
		// Content type and character encoding are looked up separately, so a declared
		// getContentType does not change the encoding reported by getCharacterEncoding.
		try {
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getContentType");
			if(method != null){
				return interceptorRequest.getContentType();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getContentType();
	}
	@Override
	public String getScheme() {
		try {
			// The interceptor's scheme replaces the wrapped request's, but isSecure and the other
			// connection accessors are not overridden and still come from the wrapped request.
			java.lang.reflect.Method method = interceptorRequest.getClass().getDeclaredMethod("getScheme");
			if(method != null){
				return interceptorRequest.getScheme();
			}
		} catch (NoSuchMethodException e) {
		}
		return super.getScheme();
	}
}
