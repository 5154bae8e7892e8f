package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.cache.Tile;
import com.esri.arcgis.rest.framework.util.RequestWrapper;
import com.esri.arcgis.rest.server.UserRoles;
import org.json.JSONArray;
import org.json.JSONObject;
import com.esri.arcgis.rest.framework.multipart.MultipartRequestHandler;
import com.esri.arcgis.rest.framework.util.RUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.jsp.PageContext;

/**
 * Every Rest Framework HTTP request has a RRequest instance associated with it.
 * This RRequest instance can be utilized to perform almost all operations you
 * may want to perform in your handler, post handler, jsp, or other component.
 * <p/>
 * A full instance is created by newInstance(req,res,ctx) and registered as a
 * request attribute, from where getInstance(req) returns it.
 * </p>
 * <p/>
 * newLiteInstance(req,res,ctx) creates an instance that is not registered in
 * the request attributes.
 * </p>
 * 
 * @see RServlet
 */
public class RRequest {
    /**
     * RRequest.getAttribute(RRequest.NAME);
     */
    public static final String NAME = "com.esri.arcgis.rest.framework.RRequest";

    /**
     * Query parameter name. http://host?f=...
     */
    public static final String F = "f";

    /**
     * Callback parameter name used by RFormat.callback(). You can override this
     * token name for your application. http://host?callback=...
     */
    public static String CALLBACK = "callback";

    /**
     * Jsp file for JSONP callback methods.
     */
    public static String CALLBACK_HTML = "callback.html";

    /**
     * Part of the default REST uri scheme. http://host/services/operation
     */
    public static String OPERATION_TOKEN = "operation";

    /**
     * Bread crumb name for an OPERATION request. Use constant if the class is
     * available on the CLASSPATH, example: RRequest.OPERATION_BREADCRUMB.
     */
    public static String OPERATION_BREADCRUMB = "operation";

    /**
     * Part of the default REST uri scheme.
     * http://host/services/static/nonfolder/.../filename
     */
    public static final String STATIC_TOKEN = "static";

    /**
     * Part of the default REST uri scheme.
     * http://host/services/directories/TypeGroup/TypeName
     */
    public static final String DIRECTORIES_TOKEN = "directories";

    /**
     * Error jsp attribute name.
     */
    public static final String EXCEPTION = "exception";

    // used internally
    private final HttpServletRequest req;
    private final HttpServletResponse res;
    private final ServletContext ctx;
    private RFormat format;
    private RHandler handler;
    // user available
    private Map<String, Object> attributes = new HashMap<String, Object>();
    private Collection<Breadcrumb> breadcrumbs = new LinkedList<Breadcrumb>(); // app defined
    private Map<String, String> namedTokens = new HashMap<String, String>(); // app defined
    private List<String> errorMessages = new LinkedList<String>(); // app defined
    Stack<Map<String, Object>> includes = new Stack<Map<String, Object>>(); // set by include(..)
    Map<String, Object> globalIncludeAttributes = new HashMap<String, Object>(); // set by include(..)
    private RView view; // set internally during forward
    private boolean isMultipartRequest = false; // set internally
    private boolean isRequestComplete = false; // set internally
    private boolean isSecurityEnabled = false; // set internally
    private String defaultWebContextUrl; // set internally
    private MultipartRequestHandler multipartRequestHandler; // set internally

    private RRequest(final HttpServletRequest req, final HttpServletResponse res, final ServletContext ctx) {
        this.req = req;
        this.res = res;
        this.ctx = ctx;
    }

    /**
     * Get a request attribute.
     * 
     * @param attributeName
     *            name
     * @return attribute value or null if it doesn't exist
     */
    public Object get(final String attributeName) {
        return this.attributes.get(attributeName);
    }

    /**
     * Set an request attribute.
     * 
     * @param attributeName
     *            name
     * @return RRequest instance
     */
    public RRequest set(final String attributeName, final Object attributeValue) {
        // Null names and values are rejected so that a null from get() can only mean "absent".
        if ((attributeName == null) || (attributeValue == null))
            throw new NullPointerException();
        this.attributes.put(attributeName, attributeValue);
        return this;
    }

    /**
     * Allows you to perform routing by REST operation http://host/services/operation.
     * 
     * @param operationName
     *            name
     * @return if the REST operation name matches the passed in name, ignoring
     *         case
     */
    public boolean isOperation(final String operationName) {
        // The operation name is used as a case-insensitive regular expression that must match the
        // whole token. Regex metacharacters in it act as patterns, not literals.
        final String op = this.namedTokens.get(OPERATION_TOKEN);
        return ((op != null) && op.matches("(?i)" + operationName));
    }

    /**
     * @return whether the REST operation matches any of the names (see isOperation)
     */
    public boolean isOperationInList(final String[] operationNames) {
        if (operationNames != null)
            for (final String name : operationNames)
                if (this.isOperation(name))
                    return true;
        return false;
    }

    /**
     * Include a jsp before this request completes. This method is used by
     * RViewJsp.include(); Letting developers call the jsp PageContext.include()
     * method will not allow the includeGet() methods to work.
     * 
     * @param pageContext
     *            can get this from RViewJsp
     * @param jsp
     *            jsp filepath
     * @param includeAttributes
     *            attributes that can be gained by calling includeGet()
     * @throws ServletException
     *             error occurred
     * @throws IOException
     *             error occurred
     */
    public void include(final PageContext pageContext, final String jsp, final Map<String, Object> includeAttributes)
            throws ServletException, IOException {
        this.include(pageContext, jsp, includeAttributes, null);
    }

    /**
     * Include a jsp before this request completes. These methods are used by
     * RViewJsp.include(); Letting developers call the jsp PageContext.include()
     * method will not allow the includeGet() methods to work.
     * 
     * @param pageContext
     *            can get this from RViewJsp
     * @param jsp
     *            jsp filepath
     * @param includeAttributes
     *            attributes that can be gained by calling includeGet()
     * @param globalIncludeAttributes
     *            attributes that can be gained by calling includeGet() and will
     *            be available until the outermost include completes
     * @throws ServletException
     *             error occurred
     * @throws IOException
     *             error occurred
     */
    public void include(final PageContext pageContext, final String jsp, Map<String, Object> includeAttributes,
            final Map<String, Object> globalIncludeAttributes) throws ServletException, IOException {
        // An empty map stands in for null so that includeGet() always finds a map on top of the
        // stack during the include.
        if (includeAttributes == null)
            includeAttributes = Collections.emptyMap();
        // Each nested include pushes its own attributes, and includeGet() reads only the top of
        // the stack. Globals are merged into one shared map, so later includes overwrite earlier
        // keys.
        this.includes.push(includeAttributes);
        if (globalIncludeAttributes != null)
            this.globalIncludeAttributes.putAll(globalIncludeAttributes);
        // The pop and the clear below run only after pageContext.include returns normally.
        pageContext.include(jsp);
        this.includes.pop();
        // Globals live until the outermost include ends, when the stack becomes empty again.
        if (this.includes.isEmpty())
            this.globalIncludeAttributes.clear();
    }

    /**
     * You can include a jsp and make attributes available via this method. You
     * can define the attributes when you call RViewJsp.include(id, filepath,
     * attributes);
     * 
     * @param includeAttributeName
     *            name used when you called RViewJsp.include(id, filepath,
     *            attributes)
     * @return value or null if it can't find it
     */
    @SuppressWarnings("unchecked")
    public <T> T includeGet(final String includeAttributeName) {
        // Outside any include there is no local map, so only the global attributes are consulted.
        final Map<String, Object> iattributes = this.includes.isEmpty() ? null : this.includes.peek();
        T value = iattributes == null ? null : (T)iattributes.get(includeAttributeName);
        // A missing or null local value falls back to the global attributes. Local keys therefore
        // shadow global keys of the same name.
        if (value == null)
            value = (T)this.globalIncludeAttributes.get(includeAttributeName);
        return value;
    }

    /**
     * Add a breadcrumb link that will appear on the HTML page.
     * 
     * @param url
     *            breadcrumb link
     * @param name
     *            breadcrumb name
     * @return the added breadcrumb
     * @see Breadcrumb
     */
    public Breadcrumb addResourceBreadcrumb(final String url, final String name) {
        if (url == null)
            throw new NullPointerException();
        final Breadcrumb breadcrumb = Breadcrumb.newResourceInstance(url, name);
        this.breadcrumbs.add(breadcrumb);
        return breadcrumb;
    }

    /**
     * Add a operation breadcrumb link that will appear on the HTML page.
     * 
     * @param url
     *            breadcrumb link
     * @param name
     *            breadcrumb name
     * @return the added breadcrumb
     * @see Breadcrumb
     */
    public Breadcrumb addOperationBreadcrumb(final String url, final String name) {
        if (url == null)
            throw new NullPointerException();
        final Breadcrumb breadcrumb = Breadcrumb.newOperationInstance(url, name);
        this.breadcrumbs.add(breadcrumb);
        return breadcrumb;
    }

    /**
     * List of breadcrumbs that will appear on this HTML page.
     * 
     * @return the list of breadcrumbs
     */
    public Collection<Breadcrumb> getBreadcrumbs() {
        return Collections.unmodifiableCollection(this.breadcrumbs);
    }

    /**
     * Set a named token (DO NOT CALL THIS unless you know what you are doing).
     * A named token only makes sense to the calling class. You should use
     * constants if the class is available on the CLASSPATH, for example:
     * RRequest.OPERATION_TOKEN.
     * 
     * @param name
     *            token name
     * @param value
     *            value
     * @return RRequest instance
     */
    public RRequest setNamedToken(final String name, final String value) {
        this.namedTokens.put(name, value);
        return this;
    }

    /**
     * Get a named token (DO NOT CALL THIS unless you know what you are doing).
     * You should use constants if the class is available on the CLASSPATH,
     * example: RRequest.OPERATION_TOKEN.
     * 
     * @param name
     *            token name
     * @return value or null if one doesn't exist with that name
     */
    public String getNamedToken(final String name) {
        return this.namedTokens.get(name);
    }

    /**
     * Add an error message that will be displayed as an error in the HTML
     * format.
     * 
     * @param msg
     *            error message
     * @return RRequest instance
     */
    public RRequest addErrorMessage(final String msg) {
        this.errorMessages.add(msg);
        return this;
    }

    /**
     * List of error messages that can be displayed on an HTML page to notify a
     * user of invalid input.
     * 
     * @return error collection
     */
    public Collection<String> getErrorMessages() {
        return Collections.unmodifiableCollection(this.errorMessages);
    }

    /**
     * Iterates the error JSON object and sets the error.message as an error
     * message and adds the details / message as error messages.
     * 
     * @param errorJson
     *            RUtil.errorJson or HE.errorJson or the json representation of
     *            both
     */
    public void toErrorMessages(final JSONObject errorJson) {
        if (errorJson == null)
            return;
        final JSONObject error = errorJson.optJSONObject("error");
        if (error == null)
            return;
        final String msg = error.optString("message");
        if (msg != null)
            this.addErrorMessage(msg);
        // Details that are missing or not strings are skipped. A missing array counts as zero
        // details.
        final JSONArray details = error.optJSONArray("details");
        final int numDetails = details == null ? 0 : details.length();
        for (int i = 0; i < numDetails; i++) {
            final String detail = details.optString(i, null);
            if (detail != null)
                this.addErrorMessage(detail);
        }
    }

    /**
     * If there are any error messages, forward.
     * 
     * @param msg
     *            only used if not Html format
     * @param view
     *            view if format is HTML
     * @return true if errors exist and the view was forwarded
     * @throws ServletException
     *             error occurred
     * @throws IOException
     *             error occurred
     */
    public boolean hasErrorMessages(final String msg, final RView view) throws ServletException, IOException {
        if (this.errorMessages.isEmpty())
            return false;
        // Only the HTML format forwards to the view. Every other format turns the collected
        // messages into a single 400 carrying msg.
        if (this.format == RFormat.HTML) {
            this.forward(view);
            return true;
        }
        throw new HttpException(400, msg);
    }

    /**
     * Redirect. You need to return immediately from your method after calling
     * this method.
     * 
     * @param url
     *            redirect url
     * @throws IOException
     *             {@link HttpServletResponse#sendRedirect(String)} method
     */
    public void redirect(final String url) throws IOException {
        this.res.sendRedirect(url);
    }

    /**
     * If eTags are implemented in your application, then you can call this
     * method to iterate the eTag in the response. If a match exists, then the
     * 304 response status is set. You need to return immediately.
     * 
     * @param etag
     *            etag to iterate
     * @return etag matches
     * @throws IOException
     *             sendError() method
     */
    public boolean etagMatch(final String etag) throws IOException {
        if (RUtil.isEmptyString(etag))
            return false;
        // The ETag header is set before the comparison, so it is present on both the 304 and the
        // full response.
        this.setETagResponseHeader(etag);
        final String ifNoneMatch = this.getIfNoneMatchRequestHeader();
        // This is an exact string comparison. A weak "W/" tag or a comma-separated list in
        // If-None-Match never matches.
        if (etag.equals(ifNoneMatch)) {
            this.res.sendError(304);
            return true;
        }
        return false;
    }

    /**
     * Sets the ETag response header if the etag is not empty.
     * 
     * @param etag
     *            etag to set
     */
    public void setETagResponseHeader(final String etag) {
        if (!RUtil.isEmptyString(etag))
            this.res.setHeader("ETag", etag);
    }

    /**
     * Like etagMatch for tiles: answers 304 without a body when If-None-Match holds the quoted
     * tile ETag (or the same ETag unquoted).
     */
    public boolean etagMatchTiles(final String etag) throws IOException {
        if (RUtil.isEmptyString(etag))
            return false;
        this.setETagResponseHeader(etag);
        final String ifNoneMatch = this.getIfNoneMatchRequestHeader();
        if ((ifNoneMatch != null) && RUtil.getUnQuotedETag(etag).equals(RUtil.getUnQuotedETag(ifNoneMatch))) {
            this.res.setStatus(304);
            return true;
        }
        return false;
    }

    /**
     * The if none match header for browser caching.
     * 
     * @return eTag or null if one does not exist
     */
    public String getIfNoneMatchRequestHeader() {
        return this.req.getHeader("If-None-Match");
    }

    /**
     * Returns true if this is a GET request.
     * 
     * @return true for GET requests
     */
    public boolean shouldComputeETag() {
        // The comparison ignores case, so "get" and "GET" both count. Every other method returns
        // false.
        return this.req.getMethod().matches("(?i)get");
    }

    /**
     * Quick check for if you call any service via HTML and there is no Http
     * query string, then forward to the view.
     * 
     * @param view
     *            view
     * @return true if forward was executed
     * @throws ServletException
     *             error occurred
     * @throws IOException
     *             error occurred
     */
    public boolean emptyQueryStringHtmlForward(final RView view) throws ServletException, IOException {
        // The request method must equal "get" in full, ignoring case.
        if ("get".equalsIgnoreCase(this.req.getMethod()) && (this.format == RFormat.HTML)
                && RUtil.isEmptyString(this.req.getQueryString())) {
            this.forward(view);
            return true;
        }
        return false;
    }

    /**
     * Quick check for if there is an exception that I should throw as a
     * HttpException (HE). If the Format is HTML and the view is not null, then
     * add this message to the error messages and forward. Otherwise throw the
     * cause if it is a HttpException, or a new HttpException.
     * 
     * @param msg
     *            error message
     * @param view
     *            if format is html and not null then forward to this view with
     *            the exception
     * @param cause
     *            exception that will be used to throw an Exception if no view
     *            is processed
     * @throws ServletException
     *             error occurred
     * @throws IOException
     *             error occurred
     */
    public void htmlForwardElseThrowHE(String msg, final RView view, final Exception cause) throws ServletException,
            IOException {
        HttpException he = null;
        if (cause != null) {
            // An HttpException cause supplies both the message and the status code. Other causes
            // are logged and keep the caller's message.
            if (cause instanceof HttpException) {
                he = (HttpException)cause;
                msg = he.getMessage();
            } else
                RUtil.logger().log(Level.SEVERE, msg, cause);
        }
        if ((this.format == RFormat.HTML) && (view != null)) {
            // The message goes in at index 0 so it is shown before any errors collected earlier.
            this.errorMessages.add(0, msg);
            this.forward(view);
            return;
        }
        // The original HttpException is rethrown so its status code survives. Anything else
        // becomes a new HttpException that wraps the cause when there is one.
        if (he != null)
            throw he;
        throw cause == null ? new HttpException(msg) : new HttpException(msg, cause);
    }

    /**
     * Quick check for if the HTTP method is not post, throw
     * HttpException(405);
     */
    public void throwHEIfNotPost() {
        final String method = this.req.getMethod();
        // The method string must equal "post" in full, ignoring case.
        if (!"post".equalsIgnoreCase(method))
            throw new HttpException(405, "'" + method + "' method not supported.");
    }

    /**
     * Quick check for if the HTTP method is not post or get, throw
     * HttpException(405);
     */
    public void throwHEIfNotGetorPost() {
        final String method = this.req.getMethod();
        if (!"post".equalsIgnoreCase(method) && !"get".equalsIgnoreCase(method))
            throw new HttpException(405, "'" + method + "' method not supported.");
    }

    /**
     * Quick check for if HTML format is used and the services directory is
     * disabled, then throw a HttpException(403, 8, "Services Directory has been
     * disabled.") if the request is not an HTML exception request.
     */
    public void throwHEIfHTMLandSdDisabled() {
        if (this.format == RFormat.HTML && RFactory.isServicesDirectoryDisabled()
                && !RRequest.isHtmlExceptionRequest(this.req))
            throw new HttpException(403, 8, "Services Directory has been disabled.");
    }

    private static boolean isHtmlExceptionRequest(final HttpServletRequest req) {
        // The URI is lowercased and trimmed, and the pattern must match the whole URI. For
        // example, ".../mapserver/tile/3/1/2" or ".../report.pdf" qualify. Such requests are
        // exempt from the Services Directory block and from the HTML security headers.
        final String uri = req.getRequestURI().toLowerCase().trim();
        final String regex = "(.*/mapserver/tile/.*)|(.*/mapserver/vetile/.*)|(.*\\.kmz$)|(.*/mapserver/kml/.*)|(.*/rest/directories/.*)|(.*/imageserver/kml/.*)|(.*/imageserver/\\d+/thumbnail.*)|(.*/imageserver/file.*)|(.*/attachments/.*)|(.*/.+server/\\d+/\\d+/htmlpopup)|(.*/.+server/\\d+/images/.*)|(.*/rest/admin.*)|(.*/rest/info)|(.*/info/thumbnail.*)|(.*/info/metadata.*)|(.*\\.pdf$)";
        if (uri.matches(regex))
            return true;
        return false;
    }

    /**
     * If the format is not allowed as a parameter value, then throw a
     * HttpException(400, msg).
     * 
     * @param errorMsg
     *            error message
     * @param first
     *            first allowed format
     * @param rest
     *            additional allowed formats
     */
    public void throwInvalidFormatHE(final String errorMsg, final RFormat first, final RFormat... rest) {
        // With rest empty, only the first format is allowed. A null errorMsg falls back to the
        // generic message.
        if (!this.isFormatIn(first, rest))
            throw new HttpException(400, errorMsg != null ? errorMsg : "Output format not supported.");
    }

    /**
     * If the format is not one of the allowed formats, throw a
     * HttpException(400).
     * 
     * @param first
     *            first allowed format
     * @param rest
     *            additional allowed formats
     */
    public void throwInvalidFormatHE(final RFormat first, final RFormat... rest) {
        this.throwInvalidFormatHE(null, first, rest);
    }

    /**
     * Quick check for invalid url and throw a HttpException(400, "Invalid
     * URL");
     * 
     * @param condition
     *            exception criteria that will throw the exception if true
     */
    public void throwInvalidUrlHE(final boolean condition) {
        if (condition)
            throw new HttpException(400, "Invalid URL");
    }

    public void throwInvalidFormatHE(final String errorMsg) {
        throw new HttpException(400, errorMsg != null ? errorMsg : "Output format not supported.");
    }

    public void throwNotSupportedHE(final String errorMsg) {
        throw new HttpException(400, errorMsg != null ? errorMsg : "Operation not supported.");
    }

    /**
     * 503 with a Retry-After header of retryAfterSeconds.
     */
    public void throwServiceUnavailableError(final long retryAfterSeconds, final String errorMsg) {
        final HttpException he = new HttpException(503, errorMsg);
        final Map<String, Object> headers = new HashMap<String, Object>();
        headers.put("Retry-After", String.valueOf(retryAfterSeconds));
        he.setHeaders(headers);
        throw he;
    }

    public boolean isOptionsMethod() {
        return "OPTIONS".equalsIgnoreCase(this.req.getMethod());
    }

    /**
     * Called when the method is neither GET nor POST: HEAD goes on, every other method is refused
     * with 405.
     */
    public void checkHEADRequest(final RequestWrapper reqWrapper) {
        final String method = reqWrapper.getMethod();
        if (!"HEAD".equalsIgnoreCase(method))
            throw new HttpException(405, "'" + method + "' method not supported.");
    }

    /**
     * Quick check for if not found and throw a HttpException(404, "Not Found");
     * 
     * @param condition
     *            exception criteria that will throw the exception if true
     */
    public void throwNotFoundHE(final boolean condition) {
        if (condition)
            throw new HttpException(404, "Not Found");
    }

    /**
     * True if this request format is of type f.
     * 
     * @param f
     *            format
     * @return is of type f
     */
    public boolean isFormatIn(final RFormat f) {
        return this.format.isFormatIn(f);
    }

    /**
     * True if this request format is of type first and or rest types.
     * 
     * @param first
     *            format
     * @param rest
     *            additional formats
     * @return is of the formats
     */
    public boolean isFormatIn(final RFormat first, final RFormat... rest) {
        return this.format.isFormatIn(first, rest);
    }

    /**
     * Sets the headers, then writes the input to the output stream using a
     * buffer size of 24k bytes and closes the input stream.
     * 
     * @param in
     *            input
     * @param headers
     *            headers to set
     * @throws IOException
     *             error occurred
     */
    public void writeResponse(InputStream in, final Map<String, Object> headers) throws IOException {
        if (in == null)
            throw new NullPointerException("in");
        // Headers must be set before the first write, because writing can commit the response.
        this.setResponseHeaders(headers);
        byte[] buffer = null;
        try {
            // The buffer is 24 * 1024 = 24576 bytes.
            buffer = new byte[24576];
            final BufferedOutputStream bufferedOut = new BufferedOutputStream(this.res.getOutputStream());
            final BufferedInputStream bufferedIn = new BufferedInputStream(in);
            int read = 0;
            while ((read = bufferedIn.read(buffer)) != -1)
                bufferedOut.write(buffer, 0, read);
            bufferedOut.flush();
            // Closing the buffered wrapper also closes the servlet output stream, so nothing can
            // be written to the response afterwards.
            bufferedOut.close();
            bufferedIn.close();
        } finally {
            try {
                // The input is closed on both the success and the failure path. A second close
                // after the buffered close is harmless, and its errors are ignored.
                if (in != null)
                    in.close();
            } catch (final Exception ignore) {
            }
            in = null;
            buffer = null;
        }
    }

    /**
     * Sets the headers, then writes a file to the output stream using a buffer
     * size of 24k bytes and closes the input stream.
     * 
     * @param filePath
     *            input filepath
     * @param headers
     *            headers to set
     * @throws IOException
     *             error occurred
     */
    public void writeFile(final File filePath, final Map<String, Object> headers)
            throws IOException {
        this.writeResponse(new FileInputStream(filePath), headers);
    }

    /**
     * Write a part of a file to the output stream using a buffer size of 8k bytes.
     * Throws an exception if some type of error occurs.
     * Make sure your headers for Content-Length and Content-Range are correct.
     * 
     * @param filePath file path
     * @param offset file offset
     * @param length content length
     * @param headers headers to set
     * @throws IOException error occurred
     */
    public void writeFileFragment(final File filePath, final long offset, final long length, final Map<String, Object> headers)
            throws IOException {
        if (filePath == null)
            throw new NullPointerException("filePath");
        // Zero-length fragments are rejected, as are negative offsets. The offset itself is not
        // checked against the file size.
        if (offset < 0 || length <= 0)
            throw new RException("Invalid offset | length");
        this.setResponseHeaders(headers);
        RandomAccessFile raf = new RandomAccessFile(filePath,"r");
        // The FileInputStream below shares this file descriptor, and with it the file position.
        // That is why reads start at the offset.
        raf.seek(offset);
        InputStream in = new FileInputStream(raf.getFD());
        byte[] buffer = null;
        try {
            final int bufferSize = 8 * 1024;
            buffer = new byte[bufferSize];
            int bytesRead = 0;
            long totalBytesRead = 0;
            OutputStream out = this.res.getOutputStream();
            // If the file ends before length bytes are read, the loop stops early and fewer bytes
            // than length are written.
            while ((bytesRead = in.read(buffer)) > 0) {
                // never write past the requested length
                final int toWrite = (int)Math.min(bytesRead, length - totalBytesRead);
                totalBytesRead += toWrite;
                out.write(buffer, 0, toWrite);
                if (totalBytesRead >= length)
                    break;
            }
        } finally {
            try {
                // Both the file and the stream are closed even when a write fails. Close errors
                // are ignored.
                if (raf != null)
                    raf.close();
            } catch(final Exception ignore) { }
            try {
                if (in != null)
                    in.close();
            } catch(final Exception ignore) { }
            in = null;
            raf = null;
            buffer = null;
        }
    }
    
    /**
     * Writes the bytes to the output stream after setting the headers. If it
     * is not a text response, then it will in effect set the content length.
     * 
     * @param bytes
     *            bytes
     * @param headers
     *            headers to set
     * @throws IOException
     *             error occurred
     */
    public void writeByteArrayResponse(final byte[] bytes, final Map<String, Object> headers)
            throws IOException {
        if (bytes == null)
            throw new NullPointerException("bytes");
        this.setResponseHeaders(headers);
        // not a text or amf content type, set the content length
        final String contentType = this.res.getContentType();
        // Matches "text" or "amf" as a whole word anywhere in the type. For example, "text/html;
        // charset=UTF-8" and "application/x-amf" get no Content-Length, while "image/png" does. A
        // null content type also gets no Content-Length.
        if ((contentType != null) && !contentType.matches("(?i).*(^|\\W)(text|amf)($|\\W).*"))
            this.res.setContentLength(bytes.length);
        this.res.getOutputStream().write(bytes);
    }

    /**
     * Streams a cached tile with its headers and closes it.
     */
    public void writeTileResponse(final Tile tile, final Map<String, Object> headers) throws IOException {
        this.writeResponse(tile, headers);
    }

    /**
     * Closes a tile bundle channel, ignoring errors.
     */
    public void closeFile(final FileChannel channel) {
        try {
            if (channel != null)
                channel.close();
        } catch (final IOException ignore) {
        }
    }

    /**
     * Sets the response headers.
     * 
     * @param headers
     *            headers to set
     * @throws IOException
     *             error occurred
     */
    public void setResponseHeaders(final Map<String, Object> headers) throws IOException {
        if (headers != null) {
            for (final String headerName : headers.keySet()) {
                final Object value = headers.get(headerName);
                // setHeader replaces any earlier value of the same header. A null value is passed
                // straight through.
                this.res.setHeader(headerName, value == null ? null : value.toString());
            }
        }
    }

    /**
     * Writes the json object and sets the appropriate mime type.
     * 
     * @param json
     *            json object
     * @throws IOException
     *             error occurred
     */
    public void jsonObjectResponse(final JSONObject json) throws IOException {
        // A resource with nothing to say in JSON (the admin page) answers an empty object.
        RUtil.jsonObjectResponse(json == null ? new JSONObject() : json, this.req, this.res);
    }

    /**
     * Writes the json bytes and sets the appropriate mime type.
     * 
     * @param json
     *            json object
     * @throws IOException
     *             error occurred
     */
    public void jsonBytesResponse(final byte[] json) throws IOException {
        if (json == null)
            throw new NullPointerException("json");
        RUtil.jsonBytesResponse(json, this.req, this.res);
    }

    /**
     * Get a request parameter value given a case insensitive match. If not
     * found, this will return null. Returns null if this is a multipart
     * request and no MultipartRequestHandler has been created.
     * 
     * @param paramName
     *            name
     * @return value of the param
     */
    public String param(final String paramName) {
        String value = null;
        // For multipart requests the parameters come only from the handler, because the body is
        // not read as ordinary form parameters here.
        if (this.isMultipartRequest) {
            if (this.multipartRequestHandler == null)
                return null;
            value = this.multipartRequestHandler.getParamIgnoreCase(paramName);
        } else
            value = RUtil.getParamIgnoreCase(paramName, this.req);
        return value;
    }

    /**
     * Get a request parameter value given a case insensitive match. If not
     * found or empty, this will return the default value.
     * 
     * @param paramName
     *            name
     * @param returnIfNullOrEmpty
     *            value to return if the parameter cannot be found or is an
     *            empty string
     * @return value of the parameter or specified value if the parameter cannot
     *         be found
     */
    public String param(final String paramName, final String returnIfNullOrEmpty) {
        final String value = this.param(paramName);
        return RUtil.isEmptyString(value) ? returnIfNullOrEmpty : value;
    }

    /**
     * Returns a json representation of the query parameters. Returns an empty
     * json object if this is a multipart request and no
     * MultipartRequestHandler has been created.
     * 
     * @return json query parameters
     */
    public JSONObject paramsToJson() {
        if (this.isMultipartRequest) {
            if (this.multipartRequestHandler == null)
                return new JSONObject();
            return this.multipartRequestHandler.paramsToJson();
        }
        return RUtil.paramsToJson(this.req);
    }

    /**
     * Get a request parameter value and converts it to an escaped html string
     * using RUtil.encodeHtml(param(paramName)).
     * 
     * @param paramName
     *            name
     * @return escape html value of the param
     */
    public String paramEncodeHtml(final String paramName) {
        return RUtil.encodeHtml(this.param(paramName));
    }

    /**
     * Forward to the view jsp.
     * 
     * @param view
     *            view
     * @throws IOException
     *             error occurred
     * @throws ServletException
     *             error occurred
     */
    public void forward(final RView view) throws IOException, ServletException {
        if (view == null)
            throw new NullPointerException("view");
        // The view is recorded before dispatch so that the template jsp can read it through
        // getView().
        this.view = view;
        this.req.getRequestDispatcher(view.getTemplateJsp()).forward(this.req, this.res);
    }

    /**
     * Gets the RRequest instance.
     * 
     * @param req
     *            http request
     * @return RRequest instance
     */
    public static RRequest getInstance(final HttpServletRequest req) {
        return (RRequest)req.getAttribute(RRequest.NAME);
    }

    /**
     * Creates a new RRequest instance that is not set in the request
     * attributes.
     * 
     * @param req
     *            http request
     * @param res
     *            http response
     * @param ctx
     *            servlet context
     * @return RRequest instance
     */
    public static RRequest newLiteInstance(final HttpServletRequest req, final HttpServletResponse res,
            final ServletContext ctx) {
        // The context may be null for a lite instance. Only the request and the response are
        // required.
        if ((req == null) || (res == null))
            throw new NullPointerException();
        return new RRequest(req, res, ctx);
    }

    /**
     * Returns the RRequest registered with the request, or creates one,
     * registers it, sets the caching, server and (for HTML) security response
     * headers, determines the format and parses the request into a handler.
     * 
     * @param req
     *            http request
     * @param res
     *            http response
     * @param ctx
     *            servlet context
     * @return RRequest instance
     */
    public static RRequest newInstance(final HttpServletRequest req, final HttpServletResponse res, final ServletContext ctx) {
        if ((req == null) || (res == null) || (ctx == null))
            throw new NullPointerException();
        // Repeated calls for the same request return the first instance, so the setup below runs
        // once per request.
        RRequest rreq = RRequest.getInstance(req);
        if (rreq != null)
            return rreq;
        rreq = RRequest.newLiteInstance(req, res, ctx);
        // The instance is registered before parsing, so that the multipart handler and the parser
        // can already reach it through getInstance(req).
        req.setAttribute(RRequest.NAME, rreq);
        rreq.getResponse().setHeader("Cache-Control", "max-age=0,must-revalidate");
        // An empty Server value overwrites whatever Server header is already present.
        rreq.getResponse().setHeader("Server", "");
        
        // Multipart detection and handler creation must come before the format lookup, because
        // param() reads multipart parameters only through the handler.
        rreq.isMultipartRequest = RUtil.isMultipartRequest(req);
        if (rreq.isMultipartRequest) {
            if (!RFactory.isMultipartRequestHandlerRegistered())
                RUtil.logger().warning(
                        "No MultipartRequestHandler request has been registered with the RFactory. "
                                + "Hence this multi-part request may not be properly processed.");
            else
                rreq.multipartRequestHandler = RFactory.newMultipartRequestHandler(rreq);
        }

        // The f parameter is matched case-insensitively. Its absence is passed to
        // RFormat.getFormat as null.
        rreq.format = RFormat.getFormat(rreq.param(RRequest.F));
        
        // if format = html and it is not a html exception request and XSS options are not enabled then add response headers
        if (rreq.format == RFormat.HTML && !RRequest.isHtmlExceptionRequest(req) && !RFactory.isXSSOptionsEnabled()) {
            rreq.getResponse().setHeader("X-XSS-Protection", "1; mode=block");
            rreq.getResponse().setHeader("X-Frame-Options", "SAMEORIGIN");
        }
        
        // Tokens are parsed only after format and multipart state are set, so the parser can
        // consult them.
        final List<String> uriTokens = rreq.parseUriTokens();
        rreq.handler = RFactory.newParser().parseRequest(rreq, uriTokens);

        RUtil.processOriginHeader(req, res);
        return rreq;
    }

    /**
     * Gets the handler (created by the parser) responsible for handling this
     * request.
     * 
     * @return registered RHandler instance
     */
    public RHandler getHandler() {
        return this.handler;
    }

    /**
     * Gets the view that was forwarded to.
     * 
     * @return the view set by the last forward, or null
     */
    public RView getView() {
        return this.view;
    }

    /**
     * Gets the request format.
     * 
     * @return request format
     */
    public RFormat getFormat() {
        return this.format;
    }

    /**
     * Gets if this is a multiparted request.
     * 
     * @return is multipart request
     */
    public boolean isMultipartRequest() {
        return this.isMultipartRequest;
    }

    public void setFormat(final RFormat format) {
        this.format = format;
    }

    /**
     * @return the authenticated user's name (set by the security pre-handler), or null when the
     *         request is anonymous
     */
    public String getUserName() {
        final Object userRoles = this.attributes.get("userRoles");
        return (userRoles instanceof UserRoles) ? ((UserRoles)userRoles).getUserName() : null;
    }

    /**
     * Gets if the request is complete and you should not execute any processing
     * on the request.
     * 
     * @return request is complete
     */
    public boolean isRequestComplete() {
        return this.isRequestComplete;
    }

    /**
     * Set if the request is complete and you should not execute any processing
     * on the request.
     */
    public void setRequestComplete(boolean isRequestComplete) {
        this.isRequestComplete = isRequestComplete;
    }

    /**
     * Gets if security is enabled for this request.
     * 
     * @return true if security is enabled
     */
    public boolean isSecurityEnabled() {
        return this.isSecurityEnabled;
    }

    /**
     * Gets the default web context URL.
     * 
     * @return default web context URL
     */
    public String getDefaultWebContextUrl() {
        return this.defaultWebContextUrl;
    }

    /**
     * Sets the default web context URL.
     * 
     * @param defaultWebContextUrl
     *            default web context URL
     */
    public void setDefaultWebContextUrl(String defaultWebContextUrl) {
        this.defaultWebContextUrl = defaultWebContextUrl;
    }

    /**
     * Marks the request as security enabled; the argument is ignored.
     * 
     * @param isSecurityEnabled
     *            ignored
     */
    public void setSecurityEnabled(boolean isSecurityEnabled) {
        this.isSecurityEnabled = true;
    }

    /**
     * Gets the request multipart handler.
     * 
     * @return multipart handler
     */
    public MultipartRequestHandler getMultipartRequestHandler() {
        return this.multipartRequestHandler;
    }

    /**
     * Gets the http request that was used to create this RRequest instance.
     * 
     * @return the Http request
     */
    public HttpServletRequest getRequest() {
        return this.req;
    }

    /**
     * Gets the http response that was used to create this RRequest instance.
     * 
     * @return the Http response
     */
    public HttpServletResponse getResponse() {
        return this.res;
    }

    /**
     * Gets the servlet context for this request.
     * 
     * @return servlet context
     */
    public ServletContext getContext() {
        return this.ctx;
    }

    // Parses the raw URI into a List of tokens excluding the context path.
    // Examples:
    // http://host/context -> tokens.size()==0
    // http://host/context/ -> tokens.size()==0 equivalent
    // http://host/context/method -> tokens.get(0)="method"
    // http://host/context/method/path -> tokens.get(0)="method",tokens.get(1)="path"
    private List<String> parseUriTokens() {
        String cpath = this.req.getContextPath();
        // Each slash becomes "/+" so the context path still matches when slashes are repeated. For
        // example, "/arcgis" becomes "/+arcgis", which also matches "//arcgis".
        cpath = cpath.replaceAll("/", "/+");
        String uri = this.req.getRequestURI();
        // replaceFirst treats the context path as a regex. An empty context path leaves the URI
        // unchanged. Decoding happens only after the context has been stripped.
        uri = uri.replaceFirst(cpath, "");
        // split drops trailing empty strings but keeps a leading one. For example,
        // "//rest/services/" becomes ["", "rest", "services"].
        final String[] tokens = RUtil.decodeUrl(uri).split("/+");
        final List<String> origList = Arrays.asList(tokens);
        final List<String> returnList = new ArrayList<String>(origList);
        for (final String s : origList) {
            // Every token here is either empty or kept. Each remove(s) deletes one empty string,
            // so all of them are gone by the end of the loop.
            if (s.length() <= 0)
                returnList.remove(s);
        }
        return returnList;
    }
}
