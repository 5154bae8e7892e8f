/*
 * Resolves the path tokens that follow an extension's URL against that extension's JSON schema,
 * walking nested "resources" and "operations" entries to find the addressed resource or operation.
 * The constructor starts from the root schema supplied by the extension client and calls
 * parseUriTokens, which consumes tokens from the head of the shared list, descends one resource
 * level per match and records a breadcrumb on the request at each step. Once built, the remaining
 * methods read the resolved resource and operation schemas to report parameters, output formats,
 * post-only status and child names.
 */
package com.esri.arcgis.rest.handler.exts;

import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.exts.ExtensionClient;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtRequest 
{
  private final RRequest rreq;
  private final ExtensionClient extClient;
  
  /**
   * Consumed in place: each parse step removes its token from the head of the caller's list.
   */
  private List<String> uriTokens;
  /**
   * Set only when the path ends on a collection resource name with no item key after it.
   */
  private boolean isCallOnCollectionResource;
  private String operationName;
  private JSONObject operationSchema;
  /**
   * Slash-joined path of matched resource names and collection keys; for example, tokens "layers",
   * "3" give "layers/3".
   */
  private String resourceName;
  private JSONObject resourceSchema;
  /**
   * Either the plain resource name or "name: key" for an item of a collection.
   */
  private String resourceDisplayName;
  
  public String getExtensionName()
  {
    return extClient.getExtensionType();
  }
  public final ExtensionClient getExtensionClient()
  {
    return extClient;
  }
  public boolean isCallOnCollectionResource()
  {
    return isCallOnCollectionResource;
  }
  public String getResourceName()
  {
    return resourceName;
  }
  public String getOperationName()
  {
    return operationName;
  }
  public String getResourceDisplayName()
  {
    return resourceDisplayName;
  }
  public JSONObject getResourceSchema()
  {
    return resourceSchema;
  }
  public JSONObject getOperationSchema()
  {
    return operationSchema;
  }
  public ExtRequest(RRequest rreq, ExtensionClient extClient, List<String> uriTokens)
  {
    this.rreq = rreq;
    this.uriTokens = uriTokens;
    this.extClient = extClient;
    // Starts as the root schema; each parse step replaces it, so after construction it describes
    // the deepest matched resource.
    resourceSchema = extClient.getSchema();
    
    // Must be non-null before parsing because the parse steps concatenate onto it.
    resourceName = "";
    parseUriTokens();
  }
  /**
   * Tries the head token first as an operation of the current schema, then as a named child
   * resource, then as a key into a default collection, recursing after each resource match.
   */
  private void parseUriTokens()
  {
    if (uriTokens.isEmpty())
      return;
    String token = uriTokens.remove(0);
    
    JSONObject schema = resourceSchema;
    JSONArray operations = schema.optJSONArray("operations");
    int oplen = operations == null ? 0 : operations.length();
    for (int i = 0; i < oplen; i++)
    {
      JSONObject opSchema = operations.optJSONObject(i);
      // Operation entries may be plain strings or objects carrying a "name", so both forms are
      // read.
      opSchema = ClientUtil.isJSONNull(opSchema) ? null : opSchema;
      String op = opSchema == null ? operations.optString(i, null) : opSchema.optString("name", null);
      // The schema name is used as a case-insensitive regex, so "Query" in the schema matches a
      // "query" token.
      if (token.matches("(?i)"+op))
      {
        operationName = op;
        operationSchema = opSchema;
        rreq.addOperationBreadcrumb(ClientUrlUtil.extensionOperation(rreq, extClient.getExtensionType(), resourceName, operationName), operationName);
        // An operation ends parsing without recursing, so any tokens after it stay in the list.
        return;
      }
    }
    JSONArray resources = schema.optJSONArray("resources");
    int reslen = resources == null ? 0 : resources.length();
    for (int i = 0; i < reslen; i++)
    {
      JSONObject resourceSchema = resources.optJSONObject(i);
      String resourceName = resourceSchema == null ? null : resourceSchema.optString("name", null);
      if (token.matches("(?i)"+resourceName))
      {
        // The slash is added only when a path already exists, so the first match has no leading
        // separator.
        this.resourceName = this.resourceName + (ClientUtil.isEmptyString(this.resourceName) ? "" : "/") + resourceName;
        resourceDisplayName = resourceName;
        this.resourceSchema = resourceSchema;
        boolean isCollection = resourceSchema.optBoolean("isCollection", false);
        if (isCollection)
        {
          // For a collection, the next token becomes the item key; for example, "layers", "3"
          // yields path "layers/3" and display "layers: 3".
          if (!uriTokens.isEmpty())
          {
            token = uriTokens.remove(0);
            resourceDisplayName = resourceName + ": " + token;
            this.resourceName += ("/" + token);
          }
          else
            isCallOnCollectionResource = true;
          rreq.addResourceBreadcrumb(ClientUrlUtil.extensionResource(rreq, extClient.getExtensionType(), this.resourceName), resourceDisplayName);
        }
        else
          rreq.addResourceBreadcrumb(ClientUrlUtil.extensionResource(rreq, extClient.getExtensionType(), this.resourceName), resourceDisplayName);
        // The next call reads this.resourceSchema, so it matches the following token against this
        // resource's children.
        parseUriTokens();
        return;
      }
    }
    // Fallback: a token that matches no name is treated as an item key of the first resource
    // flagged both isCollection and isDefaultCollection; for example, token "7" with such a
    // collection "items" gives "items/7" and display "items: 7".
    for (int i = 0; i < reslen; i++)
    {
      JSONObject resourceSchema = resources.optJSONObject(i);
      String resourceName = resourceSchema == null ? null : resourceSchema.optString("name", null);
      boolean isCollection = resourceSchema != null && resourceSchema.optBoolean("isCollection", false);
      boolean isDefaultCollection = resourceSchema != null && resourceSchema.optBoolean("isDefaultCollection", false);
      if (isCollection && isDefaultCollection)
      {
        this.resourceSchema = resourceSchema;
        resourceDisplayName = resourceName + ": " + token;
        this.resourceName = ( (!ClientUtil.isEmptyString(this.resourceName) ? this.resourceName+"/" : "") + resourceName + "/" + token);
        rreq.addResourceBreadcrumb(ClientUrlUtil.extensionResource(rreq, extClient.getExtensionType(), this.resourceName), resourceDisplayName);
        parseUriTokens();
        return;
      }
    }
    // Reached when the token fits no operation, resource or default collection.
    rreq.throwInvalidUrlHE(true);
  }
  /**
   * Returns null rather than an empty list when no operation was matched or it lists no
   * parameters; blank entries are skipped.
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
    for (int i = 0; i < plen; i++)
    {
      String param = jarr.optString(i, null);
      if (ClientUtil.isEmptyString(param))
        continue;
      params.add(param);
    }
    return params;
  }
  /**
   * True only if "html" appears among the operation's formats, compared case-insensitively.
   */
  public boolean doesOperationInherentlySupportHtml()
  {
    if (operationSchema == null)
      return false;
    JSONArray jarr = operationSchema.optJSONArray("supportedOutputFormats");
    int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
    if (plen <= 0)
      return false;
    for (int i = 0; i < plen; i++)
    {
      String format = jarr.optString(i, "");
      if (ClientUtil.isEmptyString(format))
        continue;
      if (format.matches("(?i)html"))
        return true;
    }
    return false;
  }
  /**
   * Appends "html" when "json" is listed but html is not; for example, ["json", "kmz"] becomes
   * ["json", "kmz", "html"], which is why the capacity is plen+1.
   */
  public List<String> getSupportedOutputFormats()
  {
    if (operationSchema == null)
      return null;
    JSONArray jarr = operationSchema.optJSONArray("supportedOutputFormats");
    int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
    if (plen <= 0)
      return null;
    List<String> formats = new ArrayList<String>(plen+1);
    boolean htmlSupported = false, jsonSupported = false;
    for (int i = 0; i < plen; i++)
    {
      String format = jarr.optString(i, null);
      if (ClientUtil.isEmptyString(format))
        continue;
      if (!htmlSupported && format.matches("(?i)html"))
        htmlSupported = true;
      if (!jsonSupported && format.matches("(?i)json"))
        jsonSupported = true;
      formats.add(format);
    }
    if (!htmlSupported && jsonSupported)
      formats.add("html");  // We support html on an operation if the JSON formatter is available.
    return formats;
  }
  /**
   * False when no operation was matched or the schema omits "postOnly".
   */
  public boolean isPostOnlyOperation()
  {
    return operationSchema == null ? false : operationSchema.optBoolean("postOnly", false);
  }
  /**
   * Reads the deepest resolved resource schema, not the operation schema, so it lists the
   * operations available on that resource.
   */
  public List<String> getSupportedOperationNames()
  {
    JSONArray operations = resourceSchema.optJSONArray("operations");
    int oplen = operations == null ? 0 : operations.length();
    if (oplen <= 0)
      return null;
    List<String> opNames = new ArrayList<String>(oplen);
    for (int i = 0; i < oplen; i++)
    {
      JSONObject opSchema = operations.optJSONObject(i);
      opSchema = ClientUtil.isJSONNull(opSchema) ? null : opSchema;
      String opname = opSchema == null ? operations.optString(i, null) : opSchema.optString("name", null);
      if (ClientUtil.isEmptyString(opname))
        continue;
      opNames.add(opname);
    }
    return opNames;
  }
  /**
   * Collection children are left out here, unlike getChildResourceNames; entries that are not
   * objects or have no name are skipped.
   */
  public List<String> getNonCollectionChildResourceNames()
  {
    JSONArray resources = resourceSchema.optJSONArray("resources");
    int reslen = resources == null ? 0 : resources.length();
    if (reslen <= 0)
      return null;
    List<String> resnames = new ArrayList<String>(reslen);
    for (int i = 0; i < reslen; i++)
    {
      JSONObject resource = resources.optJSONObject(i);
      if (resource == null)
        continue;
      boolean isCollection = resource.optBoolean("isCollection", false);
      if (isCollection)
        continue;
      String resname = resource.optString("name", null);
      if (ClientUtil.isEmptyString(resname))
        continue;
      resnames.add(resname);
    }
    return resnames;
  }
  /**
   * Includes collection and non-collection children alike; returns null when the resource has no
   * "resources" array or it is empty.
   */
  public List<String> getChildResourceNames()
  {
    JSONArray resources = resourceSchema.optJSONArray("resources");
    int reslen = resources == null ? 0 : resources.length();
    if (reslen <= 0)
      return null;
    List<String> resnames = new ArrayList<String>(reslen);
    for (int i = 0; i < reslen; i++)
    {
      JSONObject resource = resources.optJSONObject(i);
      if (resource == null)
        continue;
      String resname = resource.optString("name", null);
      if (ClientUtil.isEmptyString(resname))
        continue;
      resnames.add(resname);
    }
    return resnames;
  }
}
