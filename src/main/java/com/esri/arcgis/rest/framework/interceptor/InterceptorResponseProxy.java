/*
 * Wraps a servlet response so that an interceptor response can observe or answer selected calls
 * alongside the container's response. Callers must construct the wrapper and then call
 * setInterceptorResponse before any overridden method is used. Status, header, error,
 * content-length, flush and reset calls reach the interceptor first when its runtime class
 * declares the method, and the wrapped response after it. Getters and the output stream or writer
 * return the interceptor's result instead. Each decision is a reflective lookup at call time with
 * nothing cached, and methods not overridden here, such as setContentType, reach only the wrapped
 * response through the superclass.
 */
package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.enterprise.interceptor.IInterceptorResponse;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;

/**
 * Response wrapper that lets an interceptor response see or answer each call. Setters and buffer
 * operations go to both sides, while getters take the interceptor's answer when its class declares
 * the method.
 */
public class InterceptorResponseProxy extends HttpServletResponseWrapper{

	/**
	 * Null until setInterceptorResponse runs. It is read afresh on each call, so replacing it
	 * redirects only later calls.
	 */
	private IInterceptorResponse interceptorResponse;
	
	/**
	 * Every fallback and every second call below goes through this field.
	 */
	private HttpServletResponse response;

	/**
	 * interceptorResponse stays null until setInterceptorResponse is called. Any override used
	 * before then throws NullPointerException.
	 */
	public InterceptorResponseProxy(HttpServletResponse response) {
		super(response);
		// Same object handed to super. Overrides call it directly, so if the superclass's
		// setResponse later swaps the inner response, these overrides keep using this original
		// one.
		this.response = response;
	}


	public IInterceptorResponse getInterceptorResponse() {
		return interceptorResponse;
	}

	/**
	 * Replacing the interceptor mid-request does not replay earlier calls. Headers or status
	 * already given to the old interceptor are unknown to the new one, while the wrapped response
	 * keeps them.
	 */
	public void setInterceptorResponse(IInterceptorResponse interceptorResponse) {
		this.interceptorResponse = interceptorResponse;
	}
	
	/**
	 * The interceptor is called first, but only when its runtime class itself declares
	 * sendError(int, String). The wrapped response then receives the call in every case.
	 */
	@Override
	public void sendError(int sc, String msg) throws IOException {
		try {
			// An exception from the interceptor's sendError, checked or unchecked, propagates
			// before the next line, so the wrapped response then never receives the error.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("sendError", int.class, String.class);
			if(method != null){
				interceptorResponse.sendError(sc,msg);
			}
		} catch (NoSuchMethodException e) {
		}
		response.sendError(sc,msg);
	}
	
	@Override
	public void sendError(int sc) throws IOException {
		try {
			// Matched on the exact parameter list, so an interceptor declaring only sendError(int,
			// String) is skipped here, and the reverse.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("sendError", int.class);
			if(method != null){
				interceptorResponse.sendError(sc);
			}
		} catch (NoSuchMethodException e) {
		}
		response.sendError(sc);
	}
	@Override
	public void setStatus(int sc) {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("setStatus", int.class);
			if(method != null){
				interceptorResponse.setStatus(sc);
			}
		} catch (NoSuchMethodException e) {
		}
		response.setStatus(sc);
	}

	/**
	 * Getters return the interceptor's value directly, so the wrapped response is not consulted
	 * when the method is declared.
	 */
	@Override
	public int getStatus() {
		try {
			// Example: an interceptor declaring setStatus but not getStatus receives
			// setStatus(404) along with the wrapped response, and this returns the wrapped
			// response's 404. One declaring getStatus but not setStatus returns its own value,
			// which no setStatus call here ever updated.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getStatus");
			if(method != null){
				return interceptorResponse.getStatus();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getStatus();
	}

	@Override
	public void setHeader(String name, String value) {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("setHeader", String.class, String.class);
			if(method != null){
				interceptorResponse.setHeader(name,value);
			}
		} catch (NoSuchMethodException e) {
		}
		response.setHeader(name,value);
	}

	@Override
	public void addHeader(String name, String value) {
		try {
			// addHeader and setHeader are looked up separately. An interceptor declaring only
			// setHeader does not see added headers, and its getHeader answers can then miss them.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("addHeader", String.class, String.class);
			if(method != null){
				interceptorResponse.addHeader(name,value);
			}
		} catch (NoSuchMethodException e) {
		}
		response.addHeader(name,value);
	}

	@Override
	public String getHeader(String name) {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getHeader", String.class);
			if(method != null){
				return interceptorResponse.getHeader(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getHeader(name);
	}

	@Override
	public Collection<String> getHeaders(String name) {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getHeaders", String.class);
			if(method != null){
				return interceptorResponse.getHeaders(name);
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getHeaders(name);
	}

	@Override
	public Collection<String> getHeaderNames() {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getHeaderNames");
			if(method != null){
				return interceptorResponse.getHeaderNames();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getHeaderNames();
	}

	/**
	 * When the interceptor declares getOutputStream, output goes to its stream and this method
	 * never obtains the wrapped response's stream.
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		try{
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getOutputStream");
			if(method != null){
				return interceptorResponse.getOutputStream();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		try {
			// Checked apart from getOutputStream. An interceptor declaring only getOutputStream
			// captures bytes written through the stream, while text written through the writer
			// goes to the wrapped response.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getWriter");
			if(method != null){
				return interceptorResponse.getWriter();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getWriter();
	}

	/**
	 * Flush and reset reach both sides, interceptor first, in the same order as the setters.
	 */
	@Override
	public void flushBuffer() throws IOException {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("flushBuffer");
			if(method != null){
				interceptorResponse.flushBuffer();
			}
		} catch (NoSuchMethodException e) {
		}
		response.flushBuffer();
	}

	@Override
	public void resetBuffer() {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("resetBuffer");
			if(method != null){
				interceptorResponse.resetBuffer();
			}
		} catch (NoSuchMethodException e) {
		}
		// Runs even when the interceptor declares no resetBuffer. If the interceptor's own
		// resetBuffer throws, the wrapped buffer keeps its content.
		response.resetBuffer();
	}

	@Override
	public String getCharacterEncoding() {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getCharacterEncoding");
			if(method != null){
				return interceptorResponse.getCharacterEncoding();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getCharacterEncoding();
	}

	@Override
	public boolean isCommitted() {
		try {
			// When the method is declared, the interceptor's answer is returned even if the
			// wrapped response has already been committed.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("isCommitted");
			if(method != null){
				return interceptorResponse.isCommitted();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.isCommitted();
	}

	@Override
	public String getContentType() {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getContentType");
			if(method != null){
				return interceptorResponse.getContentType();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getContentType();
	}

	@Override
	public void setContentLength(int length) {
		try {
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("setContentLength", int.class);
			if(method != null){
				interceptorResponse.setContentLength(length);
			}
		} catch (NoSuchMethodException e) {
		}
		response.setContentLength(length);
	}

	@Override
	public void setContentLengthLong(long length) {
		try {
			// setContentLength and setContentLengthLong are looked up separately. A caller passing
			// 5000L here reaches the interceptor only if it declares the long variant, and the
			// wrapped response receives it whether or not that variant is declared.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("setContentLengthLong", long.class);
			if(method != null){
				interceptorResponse.setContentLengthLong(length);
			}
		} catch (NoSuchMethodException e) {
		}
		response.setContentLengthLong(length);
	}

	@Override
	public int getBufferSize() {
		try 
		{
			// setBufferSize is not overridden, so sizes set by callers reach only the wrapped
			// response, and a declared getBufferSize on the interceptor can report a different
			// value.
			java.lang.reflect.Method method = interceptorResponse.getClass().getDeclaredMethod("getBufferSize");
			if(method != null){
				return interceptorResponse.getBufferSize();
			}
		} catch (NoSuchMethodException e) {
		}
		return response.getBufferSize();
	}
}
