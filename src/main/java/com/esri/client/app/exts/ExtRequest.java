/*
 * Resolves the path tokens after an extension's URL against the extension's JSON schema, to find
 * the targeted resource, collection item or operation. The constructor starts at the root schema
 * with an empty resource path and calls parseUriTokens. That method pops one token at a time and
 * tries, in order, the current resource's operations, its named child resources, and then a
 * default collection, adding a breadcrumb for each match and recursing into matched resources. The
 * token list passed in is consumed by removal. Once parsing ends, the getters read the chosen
 * resource and operation schemas to derive operation names, child resource names, parameters and
 * output formats.
 */
package com.esri.client.app.exts;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.exts.ExtensionClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RRequest;

import java.util.ArrayList;
import java.util.List;

public class ExtRequest {

    private final RRequest rreq;
    private final ExtensionClient extClient;
    /**
     * This is the caller's own list, not a copy. Every token parsed is removed from it.
     */
    private List<String> uriTokens;
    /**
     * True only when the path ended on a collection resource without an item id, so the target is
     * the whole collection.
     */
    private boolean isCallOnCollectionResource;
    private String operationName;
    private JSONObject operationSchema;
    private String resourceName;
    private JSONObject resourceSchema;
    private String resourceDisplayName;

    public String getExtensionName() {
        return extClient.getExtensionType();
    }

    public final ExtensionClient getExtensionClient() {
        return extClient;
    }

    public boolean isCallOnCollectionResource() {
        return isCallOnCollectionResource;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getOperationName() {
        return operationName;
    }

    public String getResourceDisplayName() {
        return resourceDisplayName;
    }

    public JSONObject getResourceSchema() {
        return resourceSchema;
    }

    public JSONObject getOperationSchema() {
        return operationSchema;
    }

    /**
     * The schema and the empty path must be set before parseUriTokens, because parsing reads and
     * extends both.
     */
    public ExtRequest(final RRequest rreq, final ExtensionClient extClient, List<String> uriTokens) {
        this.rreq = rreq;

        this.uriTokens = uriTokens;

        this.extClient = extClient;
        resourceSchema = extClient.getSchema(); // initial resource is the 'root', the extension
        resourceName = ""; // beginning of relative path

        parseUriTokens();
    }

    /**
     * Each call consumes one token, or two for a collection item, and recurses until no tokens
     * remain. An unmatched token raises an invalid-URL error.
     */
    private void parseUriTokens() {
        if (uriTokens.isEmpty()) {
            return; // resource target has been found
        }

        String token = uriTokens.remove(0); // pop token for matching
        JSONObject schema = this.resourceSchema;

        // 0) operation: a token matching an operation selects that operation
        JSONArray operations = schema.optJSONArray("operations");
        // An operation entry may be a plain string or an object with a "name". JSON null entries
        // fall through to being read as strings.
        int oplen = operations == null ? 0 : operations.length();
        for (int i = 0; i < oplen; i++) {
            JSONObject opSchema = operations.optJSONObject(i);
            opSchema = ClientUtil.isJSONNull(opSchema) ? null : opSchema;

            String op = opSchema == null
                    ? operations.optString(i, null)
                    : opSchema.optString("name", null);


            // The operation name is used as a case-insensitive regex that must match the whole
            // token, so "Buffer" matches "buffer". Any tokens after an operation are left
            // unparsed.
            if (token.matches("(?i)" + op)) {
                operationName = op;
                operationSchema = opSchema;
                rreq.addOperationBreadcrumb(ClientUrlUtil.extensionOperation(rreq, extClient.getExtensionType(), resourceName, operationName), operationName);
                return; // operations must be last. resource target has been found
            }
        }

        // 1) if it matches a resource then just look for next matching uri token within resource
        JSONArray resources = schema.optJSONArray("resources");
        int reslen = resources == null ? 0 : resources.length();
        for (int i = 0; i < reslen; i++) {
            JSONObject resourceSchema = resources.optJSONObject(i);
            String resourceName = resourceSchema == null
                    ? null
                    : resourceSchema.optString("name", null);

            if (token.matches("(?i)" + resourceName)) {
                // Path segments are joined with "/" and no leading slash. For example, "" plus
                // "layers" gives "layers", and then "layers/3".
                this.resourceName = this.resourceName + (ClientUtil.isEmptyString(this.resourceName) ? "" : "/") + resourceName;
                resourceDisplayName = resourceName;
                this.resourceSchema = resourceSchema;

                // The matched resource's schema becomes current, so for a collection item the
                // collection's schema also describes the item.
                boolean isCollection = resourceSchema.optBoolean("isCollection", false);

                if (isCollection) {
                    if (!uriTokens.isEmpty()) {
                        // next token is the collection item id
                        token = uriTokens.remove(0);
                        resourceDisplayName = resourceName + ": " + token;
                        this.resourceName = this.resourceName + "/" + token;
                    } else {
                        // resource target has been found - generating a collection result
                        isCallOnCollectionResource = true;
                    }
                      rreq.addResourceBreadcrumb(ClientUrlUtil.extensionResource(rreq, extClient.getExtensionType(), this.resourceName), resourceDisplayName);
                } else {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.extensionResource(rreq, extClient.getExtensionType(), this.resourceName), resourceDisplayName);
                }

                parseUriTokens(); // recurse into child resource!

                return; // return after having recursed into actual resource or token
            }
        }    //end loop for resource matching


        // 2) if resource won't match, but a default collection resource exists, use
        // token for the default resource
        for (int i = 0; i < reslen; i++) {
            JSONObject resourceSchema = resources.optJSONObject(i);
            String resourceName = resourceSchema == null
                    ? null
                    : resourceSchema.optString("name", null);

            boolean isCollection = resourceSchema != null && resourceSchema.optBoolean("isCollection", false);
            boolean isDefaultCollection = resourceSchema != null && resourceSchema.optBoolean("isDefaultCollection", false);

            if (isCollection && isDefaultCollection) {
                this.resourceSchema = resourceSchema;

                resourceDisplayName = resourceName + ": " + token;
                this.resourceName = (!ClientUtil.isEmptyString(this.resourceName) ? this.resourceName + "/" : "") + resourceName + "/" + token;

                rreq.addResourceBreadcrumb(ClientUrlUtil.extensionResource(rreq, extClient.getExtensionType(), this.resourceName), resourceDisplayName);

                parseUriTokens(); // recurse into child resource!
                return;
            }
        }

        // bad path
        rreq.throwInvalidUrlHE(true);
    }

    /**
     * Returns null when there is no operation or it lists no parameters. Blank entries are
     * skipped, so the list may still come back empty.
     */
    public List<String> getOperationParameters() {
        if (operationSchema == null) {
            return null;
        }
        JSONArray jarr = operationSchema.optJSONArray("parameters");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0) {
            return null;
        }
        List<String> params = new ArrayList<String>(plen);
        for (int i = 0; i < plen; i++) {
            String param = jarr.optString(i, null);
            if (!ClientUtil.isEmptyString(param)) {
                params.add(param);
            }
        }
        return params;
    }

    /**
     * Only an exact "html" entry counts, in any case, so "html5" would not match.
     */
    public boolean doesOperationInherentlySupportHtml() {
        if (operationSchema == null) {
            return false;
        }
        JSONArray jarr = operationSchema.optJSONArray("supportedOutputFormats");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0) {
            return false;
        }
        for (int i = 0; i < plen; i++) {
            String format = jarr.optString(i, "");
            if (!ClientUtil.isEmptyString(format) && format.matches("(?i)html")) {
                return true;
            }
        }
        return false;
    }

    public List<String> getSupportedOutputFormats() {
        if (operationSchema == null) {
            return null;
        }
        JSONArray jarr = operationSchema.optJSONArray("supportedOutputFormats");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0) {
            return null;
        }
        // When json is listed but html is not, "html" is appended. For example, ["JSON","pjson"]
        // becomes ["JSON","pjson","html"].
        List<String> formats = new ArrayList<String>(plen + 1);//1 for potential html tacked on
        boolean htmlSupported = false;
        boolean jsonSupported = false;
        for (int i = 0; i < plen; i++) {
            String format = jarr.optString(i, null);
            if (!ClientUtil.isEmptyString(format)) {
                if (!htmlSupported && format.matches("(?i)html")) {
                    htmlSupported = true;
                }
                if (!jsonSupported && format.matches("(?i)json")) {
                    jsonSupported = true;
                }
                formats.add(format);
            }
        }
        if (!htmlSupported && jsonSupported) {
            formats.add("html"); // since json is supported, then html IS as well
        }
        return formats;
    }

    /**
     * A missing "postOnly" flag, or no operation at all, means GET is allowed too.
     */
    public boolean isPostOnlyOperation() {
        return (operationSchema != null && operationSchema.optBoolean("postOnly", false));
    }

    /**
     * This reads the current resource schema, which for a collection item is the collection's own
     * schema.
     */
    public List<String> getSupportedOperationNames() {
        JSONArray operations = resourceSchema.optJSONArray("operations");
        int oplen = operations == null ? 0 : operations.length();

        if (oplen <= 0) {
            return null;
        }

        List<String> opNames = new ArrayList<String>(oplen);
        for (int i = 0; i < oplen; i++) {
            JSONObject opSchema = operations.optJSONObject(i);
            opSchema = ClientUtil.isJSONNull(opSchema) ? null : opSchema;

            String opname = opSchema == null
                    ? operations.optString(i, null)
                    : opSchema.optString("name", null);

            if (!ClientUtil.isEmptyString(opname)) {
                opNames.add(opname);
            }
        }

        return opNames;
    }

    /**
     * Entries flagged isCollection are left out, as are unnamed or null entries. Null means the
     * schema lists no resources at all.
     */
    public List<String> getNonCollectionChildResourceNames() {

        JSONArray resources = resourceSchema.optJSONArray("resources");
        int reslen = resources == null ? 0 : resources.length();

        if (reslen <= 0) {
            return null;
        }

        List<String> resnames = new ArrayList<String>(reslen);
        for (int i = 0; i < reslen; i++) {
            JSONObject resource = resources.optJSONObject(i);

            if (resource != null && !resource.optBoolean("isCollection", false)) {
                String resname = resource.optString("name", null);
                if (!ClientUtil.isEmptyString(resname)) {
                    resnames.add(resname);
                }
            }
        }
        return resnames;
    }

    /**
     * This is the same as the method above but keeps collection resources too, so it lists every
     * named child.
     */
    public List<String> getChildResourceNames() {

        JSONArray resources = resourceSchema.optJSONArray("resources");
        int reslen = resources == null ? 0 : resources.length();

        if (reslen <= 0) {
            return null;
        }

        List<String> resnames = new ArrayList<String>(reslen);
        for (int i = 0; i < reslen; i++) {
            JSONObject resource = resources.optJSONObject(i);

            if (resource != null) {
                String resname = resource.optString("name", null);
                if (!ClientUtil.isEmptyString(resname)) {
                    resnames.add(resname);
                }
            }
        }
        return resnames;
    }
}
