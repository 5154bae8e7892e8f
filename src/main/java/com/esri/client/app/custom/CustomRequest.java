/*
 * Walks the remaining URI path of a call on a server object extension against the extension's JSON
 * schema, to find which resource, and optionally which operation, the path names. The constructor
 * starts from the extension's root schema and consumes the token list through parseUriTokens. That
 * method recurses into child resources, updates the name, display name and schema fields, and adds
 * one breadcrumb to the request for each step. After construction, the getters and schema queries
 * read those fields, so they describe the last resource or operation matched.
 */
package com.esri.client.app.custom;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.exts.ExtensionClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RRequest;

import java.util.ArrayList;
import java.util.List;

public class CustomRequest {

    private final RRequest rreq;
    private final ExtensionClient extClient;
    private List<String> uriTokens;
    private boolean isCallOnCollectionResource;
    private String operationName;
    private JSONObject operationSchema;
    private String resourceName;
    private JSONObject resourceSchema;
    private String resourceDisplayName;

    public final ExtensionClient getExtensionClient() {
        return extClient;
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

    public boolean isCallOnCollectionResource() {
        return isCallOnCollectionResource;
    }

    public JSONObject getResourceSchema() {
        return resourceSchema;
    }

    public JSONObject getOperationSchema() {
        return operationSchema;
    }

    /**
     * Parsing removes tokens from the list it is given, so the caller's list is consumed in place.
     */
    public CustomRequest(RRequest rreq, ExtensionClient extClient, List<String> uriTokens) {
        this.rreq = rreq;
        this.uriTokens = uriTokens;
        this.extClient = extClient;
        this.resourceSchema = extClient.getSchema();
        this.resourceName = "";
        this.isCallOnCollectionResource = false;
        parseUriTokens();
    }

    /**
     * Consumes the URI tokens, matching each against the operations and child
     * resources of the current schema and recording breadcrumbs on the way.
     */
    private void parseUriTokens() {
        // An empty list ends the walk. The last matched resource becomes the target, with no
        // operation.
        if (uriTokens.isEmpty()) {
            return;
        }
        String token = uriTokens.remove(0);
        JSONObject schema = this.resourceSchema;
        JSONArray operations = schema.optJSONArray("operations");
        int oplen = (operations == null) ? 0 : operations.length();
        // Operations are checked before resources, so a token that names both is taken as the
        // operation. An operation entry may be an object with a name or a bare string.
        for (int i = 0; i < oplen; i++) {
            JSONObject opSchema = operations.optJSONObject(i);
            opSchema = ClientUtil.isJSONNull(opSchema) ? null : opSchema;
            String op = (opSchema == null) ? operations.optString(i, null) : opSchema.optString("name", null);
            // The schema name is used as a case-insensitive regular expression that must match the
            // whole token, not as literal text. A name containing regex characters therefore
            // matches by pattern.
            if (token.matches("(?i)" + op)) {
                // A matched operation ends the walk, and any tokens left after it are not examined
                // here.
                this.operationName = op;
                this.operationSchema = opSchema;
                rreq.addOperationBreadcrumb(ClientUrlUtil.customServerObjectOperation(rreq, this.resourceName, operationName), operationName);
                return;
            }
        }
        JSONArray resources = schema.optJSONArray("resources");
        int reslen = (resources == null) ? 0 : resources.length();
        for (int i = 0; i < reslen; i++) {
            JSONObject resourceSchema = resources.optJSONObject(i);
            String resourceName = (resourceSchema == null) ? null : resourceSchema.optString("name", null);
            if (token.matches("(?i)" + resourceName)) {
                // Names build a slash-separated path. For example, tokens layers, 3, query with
                // layers as a collection give resourceName layers/3, display name layers: 3, and
                // then the operation query.
                this.resourceName = this.resourceName + (ClientUtil.isEmptyString(this.resourceName) ? "" : "/") + resourceName;
                this.resourceDisplayName = resourceName;
                this.resourceSchema = resourceSchema;
                // For a collection, the next token, if any, is taken as the element key without
                // being checked against the schema. With no token left, the call targets the
                // collection itself.
                boolean isCollection = resourceSchema.optBoolean("isCollection", false);
                if (isCollection) {
                    if (!uriTokens.isEmpty()) {
                        token = uriTokens.remove(0);
                        this.resourceDisplayName = resourceName + ": " + token;
                        this.resourceName = this.resourceName + "/" + token;
                    } else {
                        this.isCallOnCollectionResource = true;
                    }
                    rreq.addResourceBreadcrumb(ClientUrlUtil.customServerObjectResource(rreq, this.resourceName), resourceDisplayName);
                } else {
                    rreq.addResourceBreadcrumb(ClientUrlUtil.customServerObjectResource(rreq, this.resourceName), resourceDisplayName);
                }
                // Recursion continues from the matched child schema with the tokens that remain.
                parseUriTokens();
                return;
            }
        }
        // No named match: treat the token as an element of a default collection resource.
        for (int i = 0; i < reslen; i++) {
            JSONObject resourceSchema = resources.optJSONObject(i);
            String resourceName = (resourceSchema == null) ? null : resourceSchema.optString("name", null);
            if (resourceSchema == null) {
                continue;
            }
            // Only a resource flagged as both a collection and a default collection qualifies, and
            // the first one in schema order takes the token. For example, token 7 with default
            // collection items gives items/7, displayed as items: 7.
            boolean isCollection = resourceSchema.optBoolean("isCollection", false);
            boolean isDefaultCollection = resourceSchema.optBoolean("isDefaultCollection", false);
            if (isCollection && isDefaultCollection) {
                this.resourceSchema = resourceSchema;
                this.resourceDisplayName = resourceName + ": " + token;
                this.resourceName = (!ClientUtil.isEmptyString(this.resourceName) ? this.resourceName + "/" : "") + resourceName + "/" + token;
                rreq.addResourceBreadcrumb(ClientUrlUtil.customServerObjectResource(rreq, this.resourceName), resourceDisplayName);
                parseUriTokens();
                return;
            }
        }
        // A token that matches no operation, no named resource and no default collection is passed
        // to the request's invalid-URL handling.
        rreq.throwInvalidUrlHE(true);
    }

    /**
     * Returns the matched operation's non-empty parameter names in schema order. It returns null
     * when no operation matched or none are declared, and an empty list when every entry is empty.
     */
    public List<String> getOperationParameters() {
        if (this.operationSchema == null) {
            return null;
        }
        JSONArray jarr = this.operationSchema.optJSONArray("parameters");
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
     * True only when some declared output format equals html, ignoring case. False when there is
     * no matched operation or no formats are declared.
     */
    public boolean doesOperationInherentlySupportHtml() {
        if (this.operationSchema == null) {
            return false;
        }
        JSONArray jarr = this.operationSchema.optJSONArray("supportedOutputFormats");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0) {
            return false;
        }
        for (int i = 0; i < plen; i++) {
            String format = jarr.optString(i, "");
            if (!ClientUtil.isEmptyString(format)) {
                if (format.matches("(?i)html")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the declared output formats, adding "html" when json is
     * supported but html is not.
     */
    public List<String> getSupportedOutputFormats() {
        if (this.operationSchema == null) {
            return null;
        }
        JSONArray jarr = this.operationSchema.optJSONArray("supportedOutputFormats");
        int plen = ClientUtil.isJSONNull(jarr) ? 0 : jarr.length();
        if (plen <= 0) {
            return null;
        }
        // The capacity leaves room for the added html entry. For example, json and pjson give
        // json, pjson, html; html and json stay as they are; duplicates are kept as declared.
        List<String> formats = new ArrayList<String>(plen + 1);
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
            formats.add("html");
        }
        return formats;
    }

    /**
     * True only for a matched operation whose postOnly flag is set. When no operation was matched,
     * this is false.
     */
    public boolean isPostOnlyOperation() {
        return operationSchema != null && operationSchema.optBoolean("postOnly", false);
    }

    /**
     * Reads the current resource schema, whatever operation was matched. Returns null when no
     * operations are declared, and an empty list when every name is empty.
     */
    public List<String> getSupportedOperationNames() {
        JSONArray operations = this.resourceSchema.optJSONArray("operations");
        int oplen = (operations == null) ? 0 : operations.length();
        if (oplen <= 0) {
            return null;
        }
        List<String> opNames = new ArrayList<String>(oplen);
        for (int i = 0; i < oplen; i++) {
            JSONObject opSchema = operations.optJSONObject(i);
            opSchema = ClientUtil.isJSONNull(opSchema) ? null : opSchema;
            String opname = (opSchema == null) ? operations.optString(i, null) : opSchema.optString("name", null);
            if (!ClientUtil.isEmptyString(opname)) {
                opNames.add(opname);
            }
        }
        return opNames;
    }

    /**
     * Collection resources are left out, so only fixed child resources are named. Returns null
     * when the schema lists no resources.
     */
    public List<String> getNonCollectionChildResourceNames() {
        JSONArray resources = this.resourceSchema.optJSONArray("resources");
        int reslen = (resources == null) ? 0 : resources.length();
        if (reslen <= 0) {
            return null;
        }
        List<String> resnames = new ArrayList<String>(reslen);
        for (int i = 0; i < reslen; i++) {
            JSONObject resource = resources.optJSONObject(i);
            if (resource == null) {
                continue;
            }
            boolean isCollection = resource.optBoolean("isCollection", false);
            if (!isCollection) {
                String resname = resource.optString("name", null);
                if (!ClientUtil.isEmptyString(resname)) {
                    resnames.add(resname);
                }
            }
        }
        return resnames;
    }
}
