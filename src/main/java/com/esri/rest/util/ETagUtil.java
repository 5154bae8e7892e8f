/*
 * Supports conditional HTTP caching. It derives entity tags from objects, writes them on
 * responses, compares them with the client's request header and answers 304 Not Modified when they
 * match. For web service calls, createAGSInput records whether a tag is wanted and which one the
 * client sent, setStubETag copies that onto a stub property, and ags304Response turns an
 * ArcGISETagException cause back into a 304. Header names and the method pattern come from the
 * static strings table, decoded once at class load.
 */
package com.esri.rest.util;

import com.esri.arcgisws.runtime.WebServiceProxy;
import com.esri.arcgisws.runtime.exception.ArcGISETagException;
import com.esri.rest.ags.AGSInput;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ETagUtil
{
  private static final Logger log = Logger.getLogger(ETagUtil.class.getName() );
  
  /**
   * Index 3 is both the response header name and the stub property key, so what a stub reports and
   * what the response sends use the same name.
   */
  private static final String[] strings = {
      decode("".toCharArray()),
      decode("".toCharArray()),
      decode("".toCharArray()),
      decode("".toCharArray()),
    };

  /**
   * Returns true only after a 304 has been sent, telling the caller to write nothing more. A null
   * tag skips both the header and the comparison. Matching is exact string equality against the
   * single header value.
   */
  public static boolean etagMatch(String etag, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    if( etag == null )
      return false;
    
    // Set the etag header, then compare the etag to the one supplied by the client.
    setETag(etag, response);
    if( etag.equals( getIfNoneMatch(request) ) )
    {
      if( log.isLoggable(Level.CONFIG) )
      {
        log.config(strings[2] + etag);
      }
      // sendError commits the response, so no body may follow.
      response.sendError( HttpServletResponse.SC_NOT_MODIFIED );
      return true;
    }
    return false;
  }
  
  /**
   * Only the direct cause is inspected; an ArcGISETagException nested deeper, or thrown itself,
   * yields false and the caller handles the exception normally.
   */
  public static boolean ags304Response(Exception e, HttpServletResponse response) throws IOException
  {
    Throwable cause = e.getCause();
    if( cause == null || !(cause instanceof ArcGISETagException ) )
      return false;
    
    ArcGISETagException etagException = (ArcGISETagException) cause;
    String etag = etagException.getETag();
    
    setETag(etag, response);

    if( log.isLoggable(Level.CONFIG) )
    {
      log.config(strings[2] + etag);
    }
    response.sendError( HttpServletResponse.SC_NOT_MODIFIED );
    return true;
  }
  
  public static HttpServletResponse setETag(String etag, HttpServletResponse response)
  {
    // Null or whitespace-only tags, as judged by RestMacros.isEmpty, leave the header unset.
    if( ! RestMacros.isEmpty(etag) )
      response.setHeader(strings[3], etag);
    
    return response;
  }
  
  public static String getIfNoneMatch(HttpServletRequest request)
  {
    return request.getHeader(strings[0]);
  }
  
  public static boolean computeEtag(HttpServletRequest request)
  {
    // Tests the whole method name against the regular expression in entry 1.
    return request.getMethod().matches(strings[1]);
  }
  
  public static AGSInput createAGSInput(HttpServletRequest request)
  {
    // When no tag is computed, the client's tag is dropped and the input carries null.
    boolean computeEtag = computeEtag(request);
    return new AGSInput(computeEtag, 
        computeEtag ? getIfNoneMatch(request) : null);
  }
  
  public static <T extends WebServiceProxy> T setStubETag(T stub, AGSInput agsInput)
  {
    // A missing or disabled input clears the property, so a stub reused across requests does not
    // keep an earlier tag.
    if( agsInput == null || ! agsInput.isComputeEtag() )
    {
      stub.setProperty(strings[3], null);
      return stub;
    }
    String etag = agsInput.getEtag();
    // Boolean.TRUE asks for a tag without a client value; otherwise the client's tag string is
    // passed.
    stub.setProperty(strings[3], (etag == null ? Boolean.TRUE : (Object) etag) );
    return stub;
  }
  
  public static String getStubETag(WebServiceProxy stub)
  {
    // Expects the property to hold a String tag or null.
    return ((String) stub.getProperty(strings[3]));
  }

  public static String generateETagFromObject(Object obj)
  {
    // Byte arrays hash by content, other objects by their own hashCode. A hash of 255 gives "ff";
    // negative hashes give eight hex digits, e.g. -1 gives "ffffffff".
    return obj == null ? null
        : obj instanceof byte[] ? Integer.toHexString( Arrays.hashCode((byte[]) obj) )
            : Integer.toHexString( obj.hashCode() );
  }

  /**
   * XORs each char in place with a key repeating every five positions (20, 2, 81, 72, 79), then
   * interns the result; e.g. index 7 uses 7 % 5 = 2, so key 81.
   */
  private static String decode(char[] given)
  {
    for (int i = 0; i < given.length; i++)
    {
      int seed;
      switch (i % 5)
      {
      case 0: 
        seed = 20; break;
      case 1: 
        seed = 2; break;
      case 2: 
        seed = 81; break;
      case 3: 
        seed = 72; break;
      default: 
        seed = 79;
      }
      given[i] = (char)(given[i] ^ seed);
    }
    return new String(given).intern();
  }
}
