/*
 * Static helpers for servlet and JSP handlers: early-exit checks that either forward HTML requests
 * to a home page or throw HttpException with a status, formatting of values for HTML, JSON and CSV
 * output, boolean parsing, and conversions between epoch milliseconds, GregorianCalendar and
 * XMLGregorianCalendar. Literal strings come from a table decoded at class load. The static
 * initializer then builds the shared DatatypeFactory and date format, and throws Error if that
 * fails, so the class cannot be used without them. Calendars lacking a time zone are read in the
 * zone named by entry 6.
 */
package com.esri.rest.util;

import com.esri.arcgisws.ArrayOfString;
import com.esri.rest.Format;
import com.esri.rest.HttpException;
import com.esri.rest.json.JsonUtil;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public final class RestMacros
{
  /**
   * Read by index throughout; prepare may alter one-char inputs before decode applies its
   * five-position key.
   */
  private static final String[] strings = {
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
    decode(prepare("")),
  };

  // begin stateless preliminaries .................................................................................
  //

  public static boolean emptyQueryStringHtmlForward(HttpServletRequest request, HttpServletResponse response,
      Format format, String homePathNS) throws ServletException, IOException
  {
    // Passes no object, so no tag check is made and the forward happens whenever the conditions
    // hold.
    return emptyQueryStringHtmlForward(request, response,
        format, homePathNS, null);
  }
  
  public static boolean emptyQueryStringHtmlForward(HttpServletRequest request, HttpServletResponse response,
      Format format, String homePathNS, Object forEtag) throws ServletException, IOException
  {
    // Applies only to the method in entry 1 with html format and a missing or blank query string;
    // otherwise false lets the caller continue.
    if( strings[1].equalsIgnoreCase(request.getMethod()) && 
        format == Format.html && 
        isEmpty(request.getQueryString()) )
    {
      String etag = forEtag == null ? null : 
        ETagUtil.generateETagFromObject(forEtag);
      // If a tag is derived and matches, etagMatch has already sent 304, so no forward. Either way
      // true tells the caller the request is handled.
      if( etag == null || ! ETagUtil.etagMatch(etag, request, response) )
      {
        request.getRequestDispatcher(homePathNS).forward(request, response);
      }
      return true;
    }
    return false;
  }
  
  public static boolean nonEmptyMessages(HttpServletRequest request, HttpServletResponse response,
      List<String> messages, String json, Format format, String homePathNS) throws ServletException, IOException
  {
    // The list itself must not be null; an empty list means nothing to report.
    if( messages.isEmpty() )
      return false;
    
    // HTML requests go to the home page, where messages can be shown; other formats get a 400
    // carrying the json text.
    if( format == Format.html )
    {
      request.getRequestDispatcher(homePathNS).forward(request, response);
      return true; 
    }
    throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, json);
  }
  
  public static void htmlForwardJsonThrowHE(HttpServletRequest request, HttpServletResponse response,
      List<String> messages, String json, Format format, String homePathNS) throws ServletException, IOException
  {
    if( format == Format.html )
    {
      // The caller's list is changed, so the forwarded page sees the json text among its messages.
      messages.add(json);
      request.getRequestDispatcher(homePathNS).forward(request, response);
      return;
    }
    throw new HttpException(json);
  }

  public static HttpException getOrCreateHE(Exception e, String ags)
  {
    // An existing HttpException is reused so its status survives; anything else is wrapped with
    // the given text and the exception as cause.
    return e instanceof HttpException ? (HttpException) e : 
      new HttpException( ags, e);
  }
  
  public static void throwHEIfNotPost(String method)
  {
    // Case-insensitive comparison with entry 3; a null method also fails and gives 405.
    if( ! strings[3].equalsIgnoreCase(method) )
      throw new HttpException( HttpServletResponse.SC_METHOD_NOT_ALLOWED, 
          "" + method + strings[4] );
  }
  
  public static void throwHEIfNotGetorPost(String method)
  {
    // Builds a regular expression from entry 22 followed by the method and tests entries 3 and 1
    // against it; if neither matches, the result is 405.
    if( !  ( strings[3].matches(strings[22] + method) || 
             strings[1].matches(strings[22] + method) ) )
      throw new HttpException( HttpServletResponse.SC_METHOD_NOT_ALLOWED, 
          "" + method + strings[4] );
  }
  
  public static void throwInvalidFormatHE(Format format, Format ...allowed)
  {
    // A null format is rejected with 400, the same as one outside the allowed list.
    if( format == null || ! format.isFormatIn(allowed) )
      throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, strings[20]);
  }
  
  public static void throwInvalidURLHE(boolean expression)
  {
    // The caller passes the failure condition; true means 404.
    if( expression )
      throw new HttpException(HttpServletResponse.SC_NOT_FOUND, strings[19]);
  }
  
  public static boolean isEmpty(String str) {
    // Whitespace-only text counts as empty, e.g. "  " trims to length 0.
    return str == null || str.trim().length() <= 0;
  }

  public static <T> boolean isEmptyArray(T[] arr) {
    return arr == null || arr.length <= 0;
  }

  public static <T> boolean isEmptyCollection(Collection<T> list) {
    return list == null || list.size() <= 0;
  }
  
  public static String str(Object obj) {
    return obj == null ? null : obj.toString();
  }
  
  public static String jsonstr(String str) {
    // Null maps to entry 0; other text goes through RestUtil.encodeJson.
    return str == null ? strings[0] : "" +
        RestUtil.encodeJson(str) + "";
  }
  
  public static String json(Object val) {
    return jsonstr(val == null ? null : val.toString());
  }
  
  public static String selected(String value1, String value2) {
    // Case-insensitive; a null first value never selects.
    return value1 != null && value1.equalsIgnoreCase(value2) ? strings[15] : "";
  }
  
  public static String checked(boolean flag) {
    return flag ? strings[2] : "";
  }
  
  public static String valstr(Object obj) {
    // Tests run in order: null gives entry 12, an ArrayOfString gives its inner list's toString or
    // null, an XMLGregorianCalendar is formatted by a clone of the shared date format because
    // SimpleDateFormat is not thread-safe, and anything else uses toString.
    return obj == null ? strings[12] :
      obj instanceof ArrayOfString ? ((ArrayOfString) obj).getString() != null ? 
        ((ArrayOfString) obj).getString().toString() : null :
      obj instanceof XMLGregorianCalendar ? ((SimpleDateFormat) dateFormat.clone()).format(
              toGregorianCalendar( (XMLGregorianCalendar)obj ).getTime() ) :
      obj.toString();
  }
  
  public static String valjson(Object obj) {
    // Dates become epoch milliseconds and Numbers stay unquoted, so only other objects pass
    // through jsonstr.
    return obj == null ? strings[0] : 
      obj instanceof XMLGregorianCalendar ? Long.toString(
          toGregorianCalendar( (XMLGregorianCalendar)obj ).getTimeInMillis()) :
      obj instanceof Number ? ((Number) obj).toString() :
      jsonstr(obj.toString());
  }
  
  public static long inMillis(XMLGregorianCalendar toConvert)
  {
    // -1 stands for null, but it is also a valid instant one millisecond before the epoch, so
    // callers cannot tell the two apart.
    return toConvert == null ? -1 : toGregorianCalendar(toConvert).getTimeInMillis();
  }
  
  public static boolean bool(String boolStr, boolean defaultVal) {
    // With default true, only text equal to entry 14 yields false; with default false, only text
    // equal to entry 13 yields true. Null gives the default, since equalsIgnoreCase(null) is
    // false.
    return defaultVal ? ! strings[14].equalsIgnoreCase(boolStr)
        : strings[13].equalsIgnoreCase(boolStr);
  }
  
  public static boolean bool(Boolean bool, boolean defaultVal) {
    return bool == null ? defaultVal : bool.booleanValue();
  }
  
  public static XMLGregorianCalendar toXMLGregorianCalendar(String inMillis) {
    // Throws NumberFormatException for null or non-numeric text.
    return toXMLGregorianCalendar(Long.parseLong(inMillis));
  }
  
  public static XMLGregorianCalendar toXMLGregorianCalendar(long inMillis) {
    GregorianCalendar c = new GregorianCalendar();
    // The zone is set before the time so the result carries entry 6's offset instead of the JVM
    // default.
    c.setTimeZone(TimeZone.getTimeZone(strings[6]));
    c.setTimeInMillis(inMillis);
    return dfact.newXMLGregorianCalendar(c);
  }
  
  public static XMLGregorianCalendar toXMLGregorianCalendar(Object obj) {
    // Non-null values must be Numbers, or a ClassCastException follows.
    return JsonUtil.isJsonNull(obj) ? null : toXMLGregorianCalendar(((Number)obj).longValue());
  }
  
  public static GregorianCalendar toGregorianCalendar(XMLGregorianCalendar c) {
    // A calendar with its own offset keeps it; one without is read in entry 6's zone.
    return c == null ? null : c.getTimezone() != DatatypeConstants.FIELD_UNDEFINED ? c.toGregorianCalendar() :
      c.toGregorianCalendar(TimeZone.getTimeZone(strings[6]), null, null);
  }
  
  //
  // end stateless preliminaries .................................................................................
  

  // begin stateful preliminaries .................................................................................
  //

  public static <T> T attr(HttpServletRequest request, String name) {
    // Unchecked cast; a wrong type only fails as ClassCastException where the caller assigns it.
    return (T)request.getAttribute(name);
  }
  
  public static void set(ServletRequest request, Object ...values)
  {
    // Values are key/value pairs with String keys. An odd count is ignored entirely, so no
    // attribute is set; e.g. three values set nothing.
    int len = values == null ? 0 : values.length;
    if( len > 0 && (values.length % 2 == 0) )
    {
      int ii = 0;
      // do-while runs at least once, which is only valid because len > 0 was checked.
      do {
        String key = ((String)values[ii]);
        request.setAttribute(key, values[ii+1]);
        ii += 2;
      }
      while( ii < len );
    }
  }
  
  public static void include(PageContext pageContext, String page, Object ...values) 
      throws ServletException, IOException
  {
    set(pageContext.getRequest(), values);
    // The attributes are set first so the included page can read them.
    pageContext.include(page);
  }
  
  public static String returnIfNotEmpty(Object val)
  {
    // Strings are HTML-encoded; other objects are written by raw toString; null gives empty text.
    return val == null ? "" : 
      val instanceof String ? encodeHtml((String)val) :
      val.toString();
  }
  
  public static String returnNAIfEmpty(Object val)
  {
    // Same as returnIfNotEmpty except that null yields entry 12.
    return val == null ? strings[12] :
      val instanceof String ? encodeHtml((String)val) :
      val.toString();
  }
  
  public static String encodeHtml(String toHtml)
  {
    // Blank input returns empty, so whitespace-only text vanishes.
    if( isEmpty(toHtml) )
        return "";
    
    StringBuilder chars = new StringBuilder( toHtml.length() );
    boolean lastspace = false;
    for( int ii = 0, len = toHtml.length(); ii < len; ii++ )
    {
      char charAt = toHtml.charAt(ii);
      // Runs of spaces alternate between a plain space and entry 16, so HTML does not collapse
      // them: three spaces give space, entry 16, space.
      if( charAt == ' ' )
      {
        if( lastspace )
        {
          lastspace = false;
          chars.append( strings[16] );
          continue;
        }
        else
        {
          lastspace = true;
          chars.append( ' ' );
          continue;
        }
      }
      else
      {
        lastspace = false;
      }
      
      if( charAt == '"' )
      {
        chars.append( strings[8] );
        continue;
      }
      if( charAt == '&' )
      {
        chars.append( strings[11] );
        continue;
      }
      if( charAt == '<' )
      {
        chars.append( strings[7] );
        continue;
      }
      if( charAt == '>' )
      {
        chars.append( strings[10] );
        continue;
      }
      if( charAt == '\n' )
      {
        chars.append(strings[17]);
        continue;
      }
      // Codes of 160 or more become entry 18, the decimal code and ';', e.g. é (233) gives entry
      // 18 then "233;". Lower codes pass through unchanged.
      final int code = (0xFFFF & charAt);
      if (code < 160 )
      {
        chars.append( charAt );
      }
      else
      {
        chars.append( strings[18] );
        chars.append( new Integer(code).toString() );
        chars.append( ';' );
      }
    }
    return chars.toString();
  }

  public static boolean nullcheck(Object nullCheck, String name, Writer writer) throws IOException
  {
    if( nullCheck == null )
    {
      // Writes entry 12 when the name equals entry 21, otherwise entry 0; true tells the caller to
      // skip its normal output.
      writer.write( 
          strings[21].equals(name) ? strings[12] : strings[0] );
      return true;
    }
    return false;
  }
  
  public static String getCookie(HttpServletRequest request, String cookieName)
  {
    // Returns empty text, never null, when there are no cookies or no match; the first
    // case-insensitive match wins.
    String val = "";
    Cookie[] cookies = request.getCookies();
    if( cookies == null)
      return val;
    
    for( Cookie cookie : cookies )
    {
      if( cookie.getName().equalsIgnoreCase(cookieName) )
      {
        val = cookie.getValue();
        break;
      }
    }
    return val;
  }
  
  public static XMLGregorianCalendar copyXMLGregorianCalendar(XMLGregorianCalendar like) {
    // Goes through GregorianCalendar so the result is a new instance.
    return like == null ? null : dfact.newXMLGregorianCalendar(like.toGregorianCalendar());
  }
  
  //
  // end stateful preliminaries .................................................................................
  
  // used to encode xml to html
  public static String escapeXML(String value) {
    // Null returns empty text.
    return value != null ? value.replaceAll("", strings[11]).
        replaceAll("", strings[10]).
        replaceAll("", strings[7]).
        replaceAll("", strings[8]).
        replaceAll("", strings[9]) : "";
  }
  
  static {
    try {
      // dfact and dateFormat are declared further down without initializers, so these assignments
      // stand. The strings table is initialized first because it appears earlier in the class.
      dfact = DatatypeFactory.newInstance();
      dateFormat = new SimpleDateFormat( strings[23] );
      RestMacros.dateFormat.setTimeZone( TimeZone.getTimeZone(decode(prepare(""))) );
    }
    catch(Exception e) {
      // Error makes class initialization fail, so every later use of the class fails too.
      throw new Error( strings[24], e );
    }
  }
  
  public static String csv(String[] array) {
    // Values are joined with entry 5 between them and none after the last; strings are
    // HTML-encoded via RestUtil. When RestUtil.a is true, only the first element is emitted.
    boolean errorThresh = RestUtil.a;
    String out = "";
    if( ! isEmptyArray(array) )
      for( int ii = 0; ii < array.length; ii++ ) {
        out = out + RestUtil.encodeHtml(array[ii]) +
            ( ii == array.length-1 ? "" : strings[5] );
        if( errorThresh )
          break;
      } 
    return out;
  }
  
  public static String csv(double[] array) {
    boolean errorThresh = RestUtil.a;
    String out = "";
    if( array != null )
      for( int ii = 0; ii < array.length; ii++ ) {
        // Doubles use Java's default text, e.g. 1.0 rather than 1.
        out = out + array[ii] + ( ii == array.length-1 ? "" : strings[5] );
        if( errorThresh )
          break;
      } 
    return out;
  }
  
  public static String csv(int[] array) {
    boolean errorThresh = RestUtil.a;
    String out = "";
    if( array != null )
      for( int ii = 0; ii < array.length; ii++ ) {
        // Same joining as the double version, with plain decimal ints.
        out = out + array[ii] + ( ii == array.length-1 ? "" : strings[5] );
        if( errorThresh )
          break;
      } 
    return out;
  }
  
  
  
  /**
   * Shared by every conversion to XMLGregorianCalendar.
   */
  public static final DatatypeFactory dfact;
  
  /**
   * Shared instance; valstr clones it before each use.
   */
  private static final SimpleDateFormat dateFormat;
  
  public static boolean flag = false;
  
  private static char[] prepare(String s)
  {
    // Only one-char inputs are changed; empty and longer inputs pass through unchanged.
    char[] c = s.toCharArray();
    if (c.length < 2 && c.length > 0)
    {
      c[0] = (char)(c[0] ^ 0x5c);
    }
    return c;
  }
  
  private static String decode(char[] given)
  {
    // Same scheme as ETagUtil.decode, with keys 67, 106, 95, 65 and 92; e.g. index 6 uses 6 % 5 =
    // 1, so key 106.
    for (int i = 0; i < given.length; i++)
    {
      int seed;
      switch (i % 5)
      {
      case 0: 
        seed = 67; break;
      case 1: 
        seed = 106; break;
      case 2: 
        seed = 95; break;
      case 3: 
        seed = 65; break;
      default: 
        seed = 92;
      }
      given[i] = (char)(given[i] ^ seed);
    }
    return new String(given).intern();
  }
}
