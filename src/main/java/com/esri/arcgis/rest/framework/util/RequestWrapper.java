/*
 * Wraps a servlet request so that GET requests with a known character encoding have their
 * parameter values re-decoded once, in the constructor, from ISO-8859-1 bytes into that encoding.
 * The three parameter accessors read from the re-decoded copy when it exists and otherwise
 * delegate to the wrapped request.
 */
package com.esri.arcgis.rest.framework.util;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Re-decodes GET parameters with the request character encoding, if applicable
 * 
 */
public final class RequestWrapper extends HttpServletRequestWrapper {

  HttpServletRequest  origReq;
  /**
   * Stays null unless re-decoding ran, and each accessor treats null as a signal to delegate to
   * the original request.
   */
  HashMap<String,String[]> params;
  
  public RequestWrapper(HttpServletRequest httpReq, boolean applyUriEncoding) {
    super(httpReq);
    origReq = httpReq;
    applyUriEncoding(applyUriEncoding);
  }

  @Override
  public String getParameter(String name) {
    if(params == null)
      return origReq.getParameter(name);
    String[] vals = params.get(name);
    return (vals!=null && vals.length > 0) ? vals[0] : null;
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public Map getParameterMap() {
    return params==null ? origReq.getParameterMap() : params;
  }
  
  @Override
  public String[] getParameterValues(String name) {
    return params==null ? origReq.getParameterValues(name) : params.get(name);
  }
  
  private void applyUriEncoding(boolean applyUriEncoding) {
    String
	  encoding = origReq.getCharacterEncoding(),
	  method = origReq.getMethod();

    if(applyUriEncoding && encoding != null && "get".equalsIgnoreCase(method)) {
	  String iso8859 = "ISO-8859-1";
      // The map is copied and each value array is replaced with a new one, so the wrapped
      // request's own map is not written to.
      params = new HashMap<String,String[]>(origReq.getParameterMap());
      for(String p : params.keySet()) {
        String[] 
          ovals = params.get(p),
          vals;
        int len = 0;
        if(ovals != null && (len = ovals.length) > 0) {
          vals = new String[len];
          for (int i=0; i < len; i++) {
            try {
              // Reverses an ISO-8859-1 decode: for example, 'é' sent as UTF-8 bytes C3 A9 arrives
              // as two characters, and their bytes re-read as UTF-8 give 'é'. If this fails, the
              // value is kept as it was.
              vals[i] = new String(ovals[i].getBytes(iso8859), encoding);
            }
            catch(Exception e) {
              RUtil.logger().log(Level.SEVERE,"9005$UNABLE_TO_DECODE_ENCODING",new Object[] { ovals[i], iso8859, encoding });
              vals[i] = ovals[i];
            }
          }
          params.put(p,vals);
        }
      }
    }
  }
}
