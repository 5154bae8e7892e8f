/*
 * Runs a fixed pipeline for REST operation requests. A subclass supplies doOperation and
 * requestAttributes, may override paramsCheck, postGatherParams and the response hooks, and then
 * calls execute once. Config, built with chained setters, holds the request, the views, the
 * allowed formats, the error messages and the switches that every step reads. execute checks the
 * format, optionally gathers and validates params, and calls doOperation, sending any exception to
 * handleException. handleResponse tests the ETag first, then writes raw bytes for the binary-style
 * formats. For HTML and the remaining formats it turns error responses into messages, gunzips
 * bodies flagged x-esri-compressed, sets request attributes and forwards to a view.
 */
package com.esri.arcgis.rest.handler.templates;

import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.util.ClientUtil;

import jakarta.servlet.ServletException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Provides a general workflow for ArcGIS REST operation requests.
 * <p>
 * In summary:
 * <ol>
 * <li>checks supported format</li>
 * <li>checks querystring for empty state</li>
 * <li>gathers parameters (JSON)</li>
 * <li>performs validation on parameters:
 * <ul>
 * <li>calls client-provided postGatherParams and paramsCheck</li>
 * <li>evaluates error messages collection</li>
 * </ul>
 * </li>
 * <li>calls client-provided doOperation</li>
 * <li>handle response based on format (HTML is default)</li>
 * </ol>
 * Some additional notes:
 * <ul>
 * <li>gathering and validating parameters can be skipped via gatherParams(false); doOperation is then called with an
 * empty JSON object</li>
 * <li>handleException executed when client provided doOperation raises exception; rreq.htmlForwardElseThrowHE
 * occurs
 * based on exceptionView (defaults to view)</li>
 * <li>etag is checked before format specific response is handled</li>
 * </ul>
 */
public abstract class OperationTemplate
{

    /**
     * Every step reads this. It is assigned only in the constructor.
     */
    private Config cfg;

    /**
     * @param config config
     */
    public OperationTemplate(Config config)
    {
        // Rejecting a null config here means no later step has to guard cfg.
        ClientUtil.throwNPEIfNull(config);
        cfg = config;
    }

    /**
     * Executes.
     * 
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    public final void execute() throws ServletException, IOException
    {
        // The format is validated first, even when parameter gathering is switched off.
        formatCheck();

        JSONObject params = null;
        if (cfg.gatherParams)
        {
            // When the empty-query-string check reports true, processing ends here without calling
            // doOperation.
            if (!cfg.emptyQueryStringAllowed && emptyQueryStringCheck())
            {
                return;
            }
            // The POST requirement is enforced only on the gathering path, after the empty-query
            // check.
            if (cfg.postOnly)
            {
                cfg.rreq.throwHEIfNotPost();
            }
            params = gatherParams();
            // Order matters. postGatherParams may change params before paramsCheck sees them, and
            // paramsCheck only records errors, so every problem is collected before
            // errorMessagesCheck decides whether to stop.
            postGatherParams(params);
            paramsCheck(params);
            if (errorMessagesCheck())
            {
                return;
            }
        }
        else
        {
            // With gathering off, the empty-query, POST and parameter checks are all skipped, and
            // doOperation gets an empty object.
            params = new JSONObject();
        }

        AGSResponse response = null;
        // Only doOperation is guarded. Exceptions from handleResponse, including a failed
        // decompress, reach the caller.
        try
        {
            response = doOperation(params);
        }
        catch (Exception e)
        {
            // Returning here keeps handleResponse from running with a null response.
            handleException(e);
            // indicate processing complete
            return;
        }

        handleResponse(response);
    }

    /**
     * Entry point where client should call the service.
     * 
     * @param params params in JSON
     * @return response from arcgis service
     */
    protected abstract AGSResponse doOperation(JSONObject params);

    /**
     * Provides a hook into params before checks are performed.
     * 
     * @param params params in JSON
     */
    protected void postGatherParams(JSONObject params)
    {
        // override
    }

    /**
     * Enables client to examine params after the emptyQueryString check (if enabled) and before the error messages
     * check.
     * 
     * @param params params in JSON
     */
    protected void paramsCheck(JSONObject params)
    {
        // override
    }

    /**
     * Handles formats other than html that have no dedicated handler.
     * 
     * @param response response from arcgis service
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    protected void handleOtherResponse(AGSResponse response) throws ServletException, IOException
    {
        // Reached for any format that is neither HTML nor one of the seven handled in the switch.
        // It behaves like the HTML default.
        this.cfg.rreq.forward(cfg.view);
    }

    /**
     * Handles response.
     * 
     * @param response response from arcgis service
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    protected void handleResponse(AGSResponse response) throws ServletException, IOException
    {
        // When the request's ETag matches, this method writes nothing more.
        if (etagMatch(response))
        {
            return;
        }

        RFormat f = cfg.rreq.getFormat();
        // The formats handled in this switch write the response bytes directly. Error responses,
        // decompression and requestAttributes are never applied to them.
        switch (f)
        {
            // format handled after etag check
            case JSON:
                handleJsonResponse(response);
                return;
            case GEOJSON:
                handleGeoJsonResponse(response);
                return;
            case KMZ:
                handleKmzResponse(response);
                return;
            case IMAGE:
                handleImageResponse(response);
                return;
            case FILE:
                handleFileResponse(response);
                return;
            case BIN:
                handleBinResponse(response);
                return;
            case PBF:
                handlePbfResponse(response);
                return;
            default:
                break;
        }

        // Only HTML and unlisted formats reach this point. Their error responses go to the error
        // view instead of requestAttributes.
        if (response.isErrorResponse())
        {
            handleHtmlErrorResponse(response);
            return;
        }

        JSONObject responseProperties = response.getResponseProperties();
        // The body is gunzipped only when the flag is present and true. The response is then
        // rebuilt with the same properties, so requestAttributes and the view see plain bytes.
        if (responseProperties != null && responseProperties.has("x-esri-compressed"))
        {
            boolean isCompressed = responseProperties.optBoolean("x-esri-compressed");
            if (isCompressed)
            {
                byte[] resBytes = decompress(response.getResponse());
                response = AGSResponse.newInstance(resBytes, responseProperties.toString());
            }
        }

        // Attributes must be set before the forward so that the view can read them.
        Map<String, Object> attrs = requestAttributes(response);
        setRequestAttributes(attrs);

        if (f == RFormat.HTML)
        {
            handleHtmlResponse(response);
        }
        else
        {
            handleOtherResponse(response);
        }
    }

    /**
     * Provides a very basic html response; override for customization.
     * 
     * @param response response from arcgis service
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException
    {
        cfg.rreq.forward(cfg.view);
    }

    /**
     * Invokes abstract client-provided implementation.
     * 
     * @param response response from arcgis service
     * @return request attributes; commonly includes service response as JSON
     */
    protected abstract Map<String, Object> requestAttributes(AGSResponse response);

    /**
     * A null map is allowed and sets nothing. Each entry becomes one request attribute under its
     * key.
     */
    private void setRequestAttributes(Map<String, Object> attrs)
    {
        if (attrs == null)
        {
            return;
        }
        Iterator<String> it = attrs.keySet().iterator();
        while (it.hasNext())
        {
            String name = it.next();
            cfg.rreq.set(name, attrs.get(name));
        }
    }
    
    /**
     * The static value is prefixed with an underscore. For example, static "v2" with response ETag
     * "abc" gives "v2_abc". With no static value, the response ETag is used alone.
     */
    private boolean etagMatch(AGSResponse response) throws ServletException, IOException
    {
        String etag = response.getETag();
        etag = cfg.staticEtagValue != null ? (cfg.staticEtagValue + "_" + etag) : etag;
        return cfg.rreq.etagMatch(etag);
    }

    /**
     * Cache-Control is copied only when the request attribute was set. Property-driven headers are
     * added only when response properties exist.
     */
    private void handleJsonResponse(AGSResponse response) throws ServletException, IOException
    {
        String cacheControl = (String) cfg.rreq.get("Cache-Control");
        Map<String, Object> headers = new HashMap<String, Object>();
        if (cacheControl != null)
        {
            headers.put("Cache-Control", cacheControl);
        }
        JSONObject responseProperties = response.getResponseProperties();
        if (responseProperties != null)
        {
            // Any value of x-esri-ftiles-cache, even an empty one, turns on the compress header.
            String featureTilesHeader = responseProperties.optString("x-esri-ftiles-cache", null);
            if (featureTilesHeader != null)
            {
                headers.put("x-esri-ftiles-cache-compress", "true");
            }
            boolean isCacheHint = responseProperties.optBoolean("x-esri-cache-hint-features");
            if (isCacheHint)
            {
                headers.put("x-esri-cache-hint-features", "true");
            }
            boolean isCompressed = responseProperties.optBoolean("x-esri-compressed");
            // Compressed bytes are normally sent as-is with content-encoding gzip. When pretty
            // output is requested, the body is gunzipped instead and no encoding header is added.
            if (isCompressed)
            {
                boolean pjson = this.isPrettyJsonReq();
                if (pjson)
                {
                    byte[] resBytes = decompress(response.getResponse());
                    response = AGSResponse.newInstance(resBytes, responseProperties.toString());
                }
                else
                {
                    headers.put("content-encoding", "gzip");  
                }
            }
        }
        cfg.rreq.setResponseHeaders(headers);
        cfg.rreq.jsonBytesResponse(response.getResponse());
    }

    /**
     * True for pretty=true (any case) or f=pjson. Parameter names are matched ignoring case.
     */
    private boolean isPrettyJsonReq()
    {
        return "true".equalsIgnoreCase(RUtil.getParamIgnoreCase("pretty", cfg.rreq.getRequest())) ||
            "pjson".equalsIgnoreCase(RUtil.getParamIgnoreCase("f", cfg.rreq.getRequest()));
    }

    /**
     * Builds the same headers as JSON, except that compressed bodies always keep gzip encoding,
     * because there is no pretty-print branch.
     */
    private void handlePbfResponse(AGSResponse response) throws ServletException, IOException
    {
        String cacheControl = (String) cfg.rreq.get("Cache-Control");
        Map<String, Object> headers = new HashMap<String, Object>();
        if (cacheControl != null)
        {
            headers.put("Cache-Control", cacheControl);
        }
        JSONObject responseProperties = response.getResponseProperties();
        if (responseProperties != null)
        {
            String featureTilesHeader = responseProperties.optString("x-esri-ftiles-cache", null);
            if (featureTilesHeader != null)
            {
                headers.put("x-esri-ftiles-cache-compress", "true");
            }
            boolean isCacheHint = responseProperties.optBoolean("x-esri-cache-hint-features");
            if (isCacheHint)
            {
                headers.put("x-esri-cache-hint-features", "true");
            }
            boolean isCompressed = responseProperties.optBoolean("x-esri-compressed");
            if (isCompressed)
            {
                headers.put("content-encoding", "gzip");
            }
        }
        cfg.rreq.setResponseHeaders(headers);
        ClientAppUtil.writePbfResponse(cfg.rreq, response.getResponse());
    }

    private void handleGeoJsonResponse(AGSResponse response) throws ServletException, IOException
    {
        JSONObject responseProperties = response.getResponseProperties();
        
        if (responseProperties != null)
        {
            // Headers are set only when properties exist. Content-Length is copied from them only
            // for compressed bodies, and opt yields null when it is absent.
            Map<String, Object> headers = new HashMap<String, Object>();
            boolean isCompressed = responseProperties.optBoolean("x-esri-compressed");
            if (isCompressed)
            {
                headers.put("content-encoding", "gzip");  
                headers.put("Content-Length", responseProperties.opt("Content-Length"));
            }
            cfg.rreq.setResponseHeaders(headers);
        }
        ClientAppUtil.writeGeoJSONResponse(cfg.rreq, response.getResponse());
    }

    private void handleKmzResponse(AGSResponse response) throws ServletException, IOException
    {
        // kmzFileName stays null unless Config.kmzFileName was called.
        ClientAppUtil.writeKmzResponse(cfg.rreq, response.getResponse(), cfg.kmzFileName);
    }

    private void handleImageResponse(AGSResponse response) throws ServletException, IOException
    {
        // A configured imageContentType wins. Otherwise the response's Content-Type is used,
        // defaulting to application/octet-stream, which means the response properties must be
        // present.
        String contentType = cfg.imageContentType != null ? cfg.imageContentType : response.getResponseProperties()
            .optString("Content-Type", "application/octet-stream");
        String cacheControl = (String) cfg.rreq.get("Cache-Control");
        // Without a request Cache-Control value, the image is marked max-age=0,must-revalidate.
        cfg.rreq.writeByteArrayResponse(response.getResponse(), RUtil.toMap("Content-Type", contentType,
            "Cache-Control", (cacheControl != null ? cacheControl : "max-age=0,must-revalidate")));
    }

    /**
     * generic binary response - use filename, cache-control headers. content-type defaults
     * to octet-stream.
     */
    private void handleBinResponse(AGSResponse response) throws ServletException, IOException
    {
        // The response properties are dereferenced directly here, so they must be present for BIN
        // output.
        JSONObject responseProperties = response.getResponseProperties();
        String contentType = responseProperties.optString("Content-Type", "application/octet-stream");
        String filename = responseProperties.optString("filename", null);
        String featureTilesHeader = responseProperties.optString("x-esri-ftiles-cache", null);
        String cacheControl = (String) cfg.rreq.get("Cache-Control");
        Map<String, Object> headers = RUtil.toMap("Content-Type", contentType, "Cache-Control", (cacheControl != null ? cacheControl
            : "max-age=0,must-revalidate"));
        if (filename != null)
        {
            // The filename is placed inside quotes. For example, "a.bin" gives attachment;
            // filename = "a.bin".
            headers.put("content-disposition", "attachment; filename = \"" + filename + "\"");
        }
        if (featureTilesHeader != null)
        {
            // The header is sent as "true" whatever value the property had.
            headers.put("x-esri-ftiles-cache", "true");
        }
        boolean isCacheHint = responseProperties.optBoolean("x-esri-cache-hint-features");
        if (isCacheHint)
        {
            headers.put("x-esri-cache-hint-features", "true");
        }
        cfg.rreq.writeByteArrayResponse(response.getResponse(), headers);
    }

    /**
     * generic file response - use content-disposition or filename, cache-control headers. content-type defaults
     * to octet-stream.
     */
    private void handleFileResponse(AGSResponse response) throws ServletException, IOException
    {
        JSONObject responseProperties = response.getResponseProperties();
        String contentType = responseProperties.optString("Content-Type", "application/octet-stream");
        String filename = responseProperties.optString("filename", null);
        String contentDisposition = responseProperties.optString("Content-Disposition", null);
        String cacheControl = (String) cfg.rreq.get("Cache-Control");
        Map<String, Object> headers = RUtil.toMap("Content-Type", contentType, "Cache-Control", (cacheControl != null ? cacheControl
            : "max-age=0,must-revalidate"));
        // An explicit Content-Disposition wins over filename. When neither is present, no
        // disposition header is sent.
        if (contentDisposition == null)
        {
            if (filename != null)
            {
                headers.put("content-disposition", "attachment; filename = \"" + filename + "\"");
            }
        }
        else
        {
            headers.put("content-disposition", contentDisposition);
        }
        cfg.rreq.writeByteArrayResponse(response.getResponse(), headers);
    }

    private void handleHtmlErrorResponse(AGSResponse response) throws ServletException, IOException
    {
        // The error JSON becomes request error messages before the forward, so the view can show
        // them.
        cfg.rreq.toErrorMessages(response.toResponseJson());
        cfg.rreq.forward(cfg.exceptionView != null ? cfg.exceptionView : cfg.view);
    }

    /**
     * Delegates error handling.
     * 
     * @param e caught exception
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    private void handleException(Exception e) throws ServletException, IOException
    {
        // Without a configured message, "Error processing request" is used. exceptionView falls
        // back to view here, as it does for the other error paths.
        String msg = cfg.executionErrorMessage != null ? cfg.executionErrorMessage : "Error processing request";
        cfg.rreq.htmlForwardElseThrowHE(msg, cfg.exceptionView != null ? cfg.exceptionView : cfg.view, e);
    }

    /**
     * Delegates.
     * 
     * @return true if querystring is empty
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    private boolean emptyQueryStringCheck() throws ServletException, IOException
    {
        // Returns the framework's verdict, which execute treats as the signal to stop.
        return cfg.rreq.emptyQueryStringHtmlForward(cfg.view);
    }

    /**
     * Returns true if validation fails
     * 
     * @return true if error messages exists, false otherwise
     * @throws ServletException servlet exception
     * @throws IOException IO exception
     */
    private boolean errorMessagesCheck() throws ServletException, IOException
    {
        // True means errors were recorded and handled. Without a configured message, "Unable to
        // process request" is used.
        String msg = cfg.paramsErrorMessage != null ? cfg.paramsErrorMessage : "Unable to process request";
        return cfg.rreq.hasErrorMessages(msg, cfg.exceptionView != null ? cfg.exceptionView : cfg.view);
    }

    /**
     * Delegates.
     * 
     * @return parameters from request
     */
    private JSONObject gatherParams()
    {
        // All request parameters become one JSON object, which is then passed to both hooks and
        // doOperation.
        return cfg.rreq.paramsToJson();
    }

    /**
     * Validate that input format is allowed; reuse format list from Config.
     */
    private void formatCheck()
    {
        // A null or empty list, or a Config where supportedFormats was never called, allows every
        // format.
        if (RUtil.isEmptyCollection(cfg.supportedFormats))
        {
            // nothing to check
            return;
        }
        // The first format is passed alone and the rest as an array. For example, [IMAGE, HTML]
        // gives IMAGE and {HTML}, and a single format gives an empty array.
        cfg.rreq.throwInvalidFormatHE(cfg.supportedFormats.get(0),
            cfg.supportedFormats.subList(1, cfg.supportedFormats.size()).toArray(new RFormat[0]));
    }

    /**
     * Decompresses the whole body in memory. Any failure, such as bytes that are not gzip, is
     * rethrown as a RuntimeException with the original as its cause.
     */
    private static byte[] decompress(byte[] contentBytes)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(contentBytes)))
        {
            IOUtils.copy(in, out);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to decompress response", e);
        }
        return out.toByteArray();
    }

    /**
     * Starts with gathering on, empty query strings rejected and POST not required. Everything
     * else is null until set.
     */
    public static class Config
    {
        private RRequest rreq;
        private RView view;
        private List<RFormat> supportedFormats;
        private String paramsErrorMessage;
        private String executionErrorMessage;
        private String imageContentType;
        private String kmzFileName;
        private boolean gatherParams = true;
        private boolean emptyQueryStringAllowed = false;
        private boolean postOnly = false;
        /**
         * When null, error paths use view.
         */
        private RView exceptionView;
        /**
         * Set only through setStaticEtagValue. It is prefixed to the response ETag in etagMatch.
         */
        private String staticEtagValue = null;

        public Config(RRequest rreq, RView view)
        {
            this.rreq = rreq;
            this.view = view;
        }

        /**
         * Replaces any earlier list. The first format is required, and rest may be empty.
         */
        public Config supportedFormats(RFormat first, RFormat... rest)
        {
            supportedFormats = new ArrayList<RFormat>(1 + rest.length);
            supportedFormats.add(first);
            if (!RUtil.isEmptyArray(rest))
            {
                supportedFormats.addAll(Arrays.asList(rest));
            }
            return this;
        }

        public Config supportedFormats(RFormat[] formats)
        {
            // The array is copied into a new list, so later changes to it do not affect the
            // Config.
            supportedFormats = new ArrayList<RFormat>(Arrays.asList(formats));
            return this;
        }

        public Config paramsErrorMessage(String paramsErrorMessage)
        {
            this.paramsErrorMessage = paramsErrorMessage;
            return this;
        }

        public Config executionErrorMessage(String executionErrorMessage)
        {
            this.executionErrorMessage = executionErrorMessage;
            return this;
        }

        public Config imageContentType(String imageContentType)
        {
            this.imageContentType = imageContentType;
            return this;
        }

        public Config kmzFileName(String kmzFileName)
        {
            this.kmzFileName = kmzFileName;
            return this;
        }

        public Config gatherParams(boolean gatherParams)
        {
            this.gatherParams = gatherParams;
            return this;
        }

        public Config emptyQueryStringAllowed(boolean emptyQueryStringAllowed)
        {
            this.emptyQueryStringAllowed = emptyQueryStringAllowed;
            return this;
        }
        
        public Config postOnly(boolean postOnly)
        {
            this.postOnly = postOnly;
            return this;
        }

        public Config exceptionView(RView exceptionView)
        {
            this.exceptionView = exceptionView;
            return this;
        }

        /**
         * @param staticEtagValue static etag value 
         */ 
        public void setStaticEtagValue(String staticEtagValue)
        {
            this.staticEtagValue = staticEtagValue;
        }

    }

}
