/*
 * Resolves the URI path tokens of a request to a server object extension against the extension's
 * JSON schema. It walks down through nested resources and stops at an operation, then answers
 * questions about the matched resource and operation from their schema fragments. The constructor
 * runs the parse at once, so every getter reflects the final match. Along the way the parse adds
 * breadcrumbs to the RRequest and consumes the token list it was given. Schema entries are read
 * with opt accessors, so absent keys yield null lists or false rather than errors.
 */
package com.esri.arcgis.rest.handler.custom;

import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.exts.ExtensionClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A wrapper for request objects sent to extensions published
 * on ArcGIS Server. Parses the request and the extension's schema
 * to provide simple APIs for request-specific schema elements
 * used in processing the request.
 */
public class CustomRequest
{
    public final ExtensionClient getExtensionClient()
      { return extClient; }

    // slash-separated path of the resource, e.g., "kb/kbx"
    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * Null unless the path ended in an operation; when set, it holds the schema's spelling of the
     * name, not the token's.
     */
    public String getOperationName()
    {
        return operationName;
    }

    public String getResourceDisplayName()
    {
        return resourceDisplayName;
    }

    /**
     * True only when the path named a collection resource and no member token followed it.
     */
    public boolean isCallOnCollectionResource()
    {
        return isCallOnCollectionResource;
    }

    /**
     * Starts as the whole extension schema and is replaced by the fragment of each resource
     * matched, so after parsing it describes the deepest resource in the path.
     */
    public JSONObject getResourceSchema()
    {
        return resourceSchema;
    }

    public JSONObject getOperationSchema()
    {
        return operationSchema;
    }

    /**
     * The token list is consumed in place by parsing, so the caller's list is shortened. A path
     * that cannot be resolved ends in rreq.throwInvalidUrlHE during construction.
     */
    public CustomRequest(RRequest rreq, ExtensionClient extClient,
                         List<String> uriTokens)
    {
        this.rreq = rreq;
        this.uriTokens = uriTokens;
        this.extClient = extClient;
        resourceSchema = extClient.getSchema();
        // Empty rather than null, so later appends can test for the root before adding a '/'
        // separator.
        resourceName = "";
        isCallOnCollectionResource = false;
        parseUriTokens();
    }


    /**
     * Consumes one token per call, or two for a named collection member, and recurses until the
     * tokens run out or an operation matches. For each token it tries the current resource's
     * operations first, then its resources by name, then the first default collection, which takes
     * the token as a member id. Example with tokens [kb, k1, query], where kb is a collection
     * exposing query: kb matches the resource and takes k1, giving resourceName kb/k1 and display
     * name kb: k1. The recursive call then matches query as an operation and stops.
     */
    private void parseUriTokens()
    {
        // Returning here keeps the state of the last match; with no tokens at all the request
        // stays at the root with an empty resourceName.
        if (uriTokens.isEmpty())
            return;

        String token = uriTokens.remove(0);
        JSONObject schema = resourceSchema;

        JSONArray operations = schema.optJSONArray("operations");
        int oplen = (operations == null) ? 0 : operations.length();
        for (int i = 0; i < oplen; ++i)
        {
            JSONObject opSchema = operations.optJSONObject(i);
            // Operation entries may be plain strings or objects with a name, so an entry that is
            // not an object falls back to being read as a string.
            opSchema = ClientUtil.isJSONNull(opSchema) ?
                         null : opSchema;
            String op = (opSchema == null) ?
                          operations.optString(i, null)
                        : opSchema.optString("name", null);

            // The whole token must match the name, used as a case-insensitive regular expression,
            // so QUERY matches query.
            if (token.matches("(?i)" + op))
            { // an operation on the current resource
                operationName = op;
                operationSchema = opSchema;
                rreq.addOperationBreadcrumb(
                  ClientUrlUtil.customServerObjectOperation(rreq, resourceName, operationName),
                  operationName);
                // Any tokens left after an operation are not examined.
                return;
            }
        }

        JSONArray resources = schema.optJSONArray("resources");
        int reslen = (resources == null) ? 0 : resources.length();
        for (int i = 0; i < reslen; ++i)
        {
            JSONObject resourceSchema = resources.optJSONObject(i);
            String resourceName =
              (resourceSchema == null) ?
                null
              : resourceSchema.optString("name", null);
            if (token.matches("(?i)" + resourceName))
            { // conventional extension resources
                this.resourceName += (ClientUtil.isEmptyString(this.resourceName) ? "" : "/")
                             + resourceName;
                resourceDisplayName = resourceName;
                this.resourceSchema = resourceSchema;
                boolean isCollection = resourceSchema.optBoolean("isCollection", false);
                if (isCollection)
                {
                    // A named collection followed by another token takes that token as the member
                    // id.
                    if (!uriTokens.isEmpty())
                     { // next token denotes a member resource
                        token = uriTokens.remove(0);
                        resourceDisplayName = resourceName + ": " + token;
                        this.resourceName += "/" + token;
                     }
                     else
                       isCallOnCollectionResource = true;

                   rreq.addResourceBreadcrumb(
                      ClientUrlUtil.customServerObjectResource(rreq, this.resourceName),
                      resourceDisplayName);
                }
                else
                   rreq.addResourceBreadcrumb(
                      ClientUrlUtil.customServerObjectResource(rreq, this.resourceName),
                      resourceDisplayName);
                // Recurses with the child's schema now current, so the next token is matched
                // against the child's operations and resources.
                parseUriTokens();
                return;
            }
        }
        // Reached only when the token named neither an operation nor a resource. Example: a root
        // resource layers marked both isCollection and isDefaultCollection turns token 3 into
        // resourceName layers/3 and display name layers: 3.
        for (int i = 0; i < reslen; ++i)
        { // named resources that are default collections allow the name to be
          // omitted from the URL
          JSONObject resourceSchema = resources.optJSONObject(i);
          String resourceName =
            (resourceSchema == null) ?
              null
            : resourceSchema.optString("name", null);
          boolean isCollection = resourceSchema != null && resourceSchema.optBoolean("isCollection", false),
                  isDefaultCollection = resourceSchema != null && resourceSchema.optBoolean("isDefaultCollection", false);
          if (isCollection && isDefaultCollection)
          { // the default collection resource
            this.resourceSchema = resourceSchema;
            this.resourceDisplayName = resourceName + ": " + token;
            this.resourceName += ((ClientUtil.isEmptyString(this.resourceName))
                              ? "" : "/") + resourceName + "/" + token;
            rreq.addResourceBreadcrumb(
              ClientUrlUtil.customServerObjectResource(rreq, this.resourceName),
              this.resourceDisplayName);
            parseUriTokens();
            return;
          }
        }

        // At this point, if we haven't already returned, the URL is invalid
        rreq.throwInvalidUrlHE(true);
    }

    /**
     * Returns parameter names in schema order and skips empty entries. Returns null when no
     * operation matched or the operation lists no parameters.
     */
    public List<String> getOperationParameters()
    {
        if (operationSchema == null)
            return null;
        JSONArray jarr = operationSchema.optJSONArray("parameters");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0)
            return null;

        List<String> params = new ArrayList<String>(plen);
        for (int i=0; i < plen; ++i)
        {
            String param = jarr.optString(i, null);
            if (!ClientUtil.isEmptyString(param))
                 params.add(param);
        }

        return params;
    }

    /**
     * Matches html in any letter case among the listed formats. Returns false when no operation
     * matched or no formats are listed.
     */
    public boolean doesOperationInherentlySupportHtml()
    {
        if (operationSchema == null)
            return false;
        JSONArray jarr = operationSchema.optJSONArray("supportedOutputFormats");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0)
            return false;

        for (int i=0; i < plen; ++i)
        {
            String format = jarr.optString(i, "");
            if (!ClientUtil.isEmptyString(format) && format.matches("(?i)html"))
              return true;
        }

        return false;
    }

    public List<String> getSupportedOutputFormats()
    {
        if (operationSchema == null)
            return null;
        JSONArray jarr = operationSchema.optJSONArray("supportedOutputFormats");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0)
            return null;

        // The extra slot leaves room for an appended html entry. Example: [json, kmz] yields
        // [json, kmz, html], while [json, HTML] is returned unchanged.
        List<String> formats = new ArrayList<String>(plen+1);
        boolean htmlSupported = false,
                jsonSupported = false;
        for (int i=0; i < plen; ++i)
        {
            String format = jarr.optString(i, null);
            if (!ClientUtil.isEmptyString(format))
            {
                if (!htmlSupported && format.matches("(?i)html"))
                {
                    htmlSupported = true;
                }
                if (!jsonSupported && format.matches("(?i)json"))
                {
                    jsonSupported = true;
                }
                formats.add(format);
            }
        }

        // JSON output can also be rendered as HTML
        if (!htmlSupported && jsonSupported)
            formats.add("html");

        return formats;
    }

    /**
     * False when no operation matched or the schema omits postOnly.
     */
    public boolean isPostOnlyOperation()
    {
        return
          operationSchema != null
          && operationSchema.optBoolean("postOnly", false);
    }

    /**
     * Reads the operations of the resource reached by parsing, not the root. Returns null when the
     * schema lists none, and an empty list when every entry is blank.
     */
    public List<String> getSupportedOperationNames()
    {
        JSONArray operations = resourceSchema.optJSONArray("operations");
        int oplen = (operations == null) ? 0 : operations.length();
        if (oplen <= 0)
            return null;

        List<String> opNames = new ArrayList<String>(oplen);
        for (int i = 0; i < oplen; ++i)
        {
            JSONObject opSchema = operations.optJSONObject(i);
            opSchema = ClientUtil.isJSONNull(opSchema) ?
                         null : opSchema;
            String opname = (opSchema == null) ?
                             operations.optString(i, null)
                           : opSchema.optString("name", null);
            if (!ClientUtil.isEmptyString(opname))
                opNames.add(opname);
        }

        return opNames;
    }

    /**
     * Lists, in schema order, the names of child resources not flagged isCollection. Returns null
     * when the resource has no children.
     */
    public List<String> getNonCollectionChildResourceNames()
    {
        JSONArray resources = resourceSchema.optJSONArray("resources");
        int reslen = (resources == null) ? 0 : resources.length();
        if (reslen <= 0)
            return null;

        List<String> resnames = new ArrayList<String>(reslen);
        for (int i=0; i < reslen; ++i)
        {
          JSONObject resource = resources.optJSONObject(i);
          if (resource != null)
          {
              boolean isCollection = resource.optBoolean("isCollection", false);
              if (!isCollection)
              {
                String resname = resource.optString("name", null);
                if (!ClientUtil.isEmptyString(resname))
                    resnames.add(resname);
              }
          }
        }

        return resnames;
    }

    /**
     * Receives operation and resource breadcrumbs during parsing.
     */
    private final RRequest rreq;
    private final ExtensionClient extClient;

    /**
     * Shared with the caller and shortened as tokens are consumed.
     */
    private List<String> uriTokens;

    private boolean isCallOnCollectionResource;

    /**
     * operationName stays null without an operation match, and resourceDisplayName stays null at
     * the root.
     */
    private String
      operationName,
      resourceName,
      resourceDisplayName;

    private JSONObject
      operationSchema,
      resourceSchema;
}
