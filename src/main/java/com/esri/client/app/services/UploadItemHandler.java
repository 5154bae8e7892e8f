/*
 * Serves the requests that act on one uploaded item of a service. `service` first checks that the
 * service allows uploads and that an item id is present, then picks a handler by operation name:
 * list parts, upload a part, commit, delete, or by default describe the item. Each handler builds
 * an `RView` and configures a template: a `StaticResourceTemplate` for reads, or a post-only
 * `OperationTemplate` for changes. The template's anonymous subclass calls a private helper of the
 * same name. Each helper loads `DiscoveryAdminUtil` by reflection, calls one of its static methods
 * and returns the `JSONObject` it produces, wrapping any failure in `HttpException`.
 */
package com.esri.client.app.services;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

/**
 * Item handler
 */
public class UploadItemHandler implements RHandler {

    /**
     * The capability check runs before the item id check, so a service without the uploads
     * capability gets a 403 even when the item id is missing. The operation checks run in order,
     * and each returns after its handler, so at most one handler runs per request.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        if (!ClientAppUtil.supportsUploadsCapability(serviceName, serviceType)) {
            // `matches` tests the whole token, ignoring case. "imageserver" or "ImageServer" gets
            // the "Edit Capability" message, while "ImageServerX" or "MapServer" gets the "Uploads
            // Capability" one; both use status 403 and code 51.
            if (serviceType != null && serviceType.matches("(?i)ImageServer")) {
                throw new HttpException(403, 51, "Edit Capability is not supported for this service");
            } else {
                throw new HttpException(403, 51, "Uploads Capability is not supported for this service");
            }
        }

        String itemId = rreq.getNamedToken("itemId");
        // A missing or empty item id is answered with a plain 400 through the servlet response and
        // a `return`, not by throwing `HttpException`.
        if (RUtil.isEmptyString(itemId)) {
            rreq.getResponse().sendError(400, "Item Id required");
            return;
        }
        if (rreq.isOperation("parts")) {
            getItemParts(rreq, folderName, serviceName, serviceType, itemId);
            return;
        }
        if (rreq.isOperation("uploadPart")) {
            uploadItemPart(rreq, folderName, serviceName, serviceType, itemId);
            return;
        }
        if (rreq.isOperation("commit")) {
            commitItem(rreq, folderName, serviceName, serviceType, itemId);
            return;
        }
        if (rreq.isOperation("delete")) {
            deleteItem(rreq, folderName, serviceName, serviceType, itemId);
            return;
        }
        if (rreq.isOperation("download")) {
            // download writes nothing
            return;
        }
        // Any operation name not matched above, or no operation at all, falls through to
        // describing the item.
        item(rreq, folderName, serviceName, serviceType, itemId);
    }

    private void item(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException,
            ServletException {
        RUtil.logger().finest("In item");
        // The item id comes from the request path, so it is HTML-encoded before it goes into the
        // page title.
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/services/uploads/upload.jsp"),
                "Item : (" + RUtil.encodeHtml(itemId) + ")");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.executionErrorMessage("Unable to get item " + itemId);

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap(
                        "item", response);
            }

            @Override
            protected JSONObject doResource() {
                // This calls the four-argument private helper, chosen by overload, not this
                // `RRequest` method. A failure there is logged and rethrown as a new
                // `HttpException` carrying the original as its cause.
                try {
                    return item(folderName, serviceName, serviceType, itemId);
                } catch (Exception e) {
                    RUtil.logger().log(Level.WARNING, "Error in getting item " + itemId, e);
                    throw new HttpException("Error in getting Item " + itemId, e);
                }
            }
        }.execute();
    }

    /**
     * `postOnly(true)` restricts commit to POST requests. The `doOperation` override receives the
     * request parameters as a `JSONObject`.
     */
    private void commitItem(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException,
            ServletException {
        RUtil.logger().finest("In itemCommit");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/services/uploads/commitItem.jsp"),
                "Commit Item : (" + RUtil.encodeHtml(itemId) + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.paramsErrorMessage("Unable to perform commit item " + itemId);
        cfg.executionErrorMessage("Error performing commit item " + itemId);
        cfg.postOnly(true);

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // `parts` and `checkSum` are passed through as raw strings. This handler neither
                // parses them nor checks them against the uploaded parts; that is left to the
                // reflective target.
                String parts = params.optString("parts");
                String checkSum = params.optString("checkSum");
                try {
                    JSONObject json = commitItem(folderName, serviceName, serviceType, itemId, parts, checkSum);
                    // The result is serialised to JSON text and then to UTF-8 bytes to form the
                    // response body; the second argument is passed as null.
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    throw new HttpException("Error in commiting Item " + itemId, e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "commitResponse", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Delete is post-only and ignores the request parameters; only the identifying tokens from the
     * path reach the reflective call.
     */
    private void deleteItem(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException,
            ServletException {
        RUtil.logger().finest("In deleteItem");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/services/uploads/deleteItem.jsp"),
                "Delete Item : (" + RUtil.encodeHtml(itemId) + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.paramsErrorMessage("Unable to perform delete item " + itemId);
        cfg.executionErrorMessage("Error performing delete operation item " + itemId);
        cfg.postOnly(true);

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    JSONObject json = deleteItem(folderName, serviceName, serviceType, itemId);
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    throw new HttpException("Error in deleting Item " + itemId, e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // The view receives the item id alongside the delete response, so the page can
                // name the item whatever the response contains.
                return RUtil.toMap(
                        "deleteResponse", response.toResponseJson(), "itemId", itemId
                );
            }
        }.execute();
    }

    /**
     * Reading the parts uses `StaticResourceTemplate` like `item`, so it is not restricted to POST
     * and renders either HTML or JSON.
     */
    private void getItemParts(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException,
            ServletException {
        RUtil.logger().finest("In getItemParts");
        RView view = RView.newInstanceWithDefaultJsonUrl(
                ClientAppUtil.clientFilePath("/services/uploads/itemParts.jsp"),
                "Item Parts : (" + RUtil.encodeHtml(itemId) + ")");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.executionErrorMessage("Error get item parts for item  " + itemId);

        new StaticResourceTemplate(cfg) {
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap(
                        "getItemPartsResponse", response);
            }

            @Override
            protected JSONObject doResource() {
                try {
                    // A failure is logged here at WARNING with this message and rethrown, in
                    // addition to the logging done inside the helper.
                    return getItemParts(folderName, serviceName, serviceType, itemId);
                } catch (Exception e) {
                    RUtil.logger().log(Level.WARNING, "Error getting item parts for item " + itemId, e);
                    throw new HttpException("Error getting item parts for item " + itemId, e);
                }
            }
        }.execute();
    }

    /**
     * Uploading a part is post-only. The part id and the uploaded file's JSON description come
     * from the request parameters.
     */
    private void uploadItemPart(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException,
            ServletException {
        RUtil.logger().finest("In uploadItemPart");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/services/uploads/uploadItemPart.jsp"),
                "Upload Item Part : (" + RUtil.encodeHtml(itemId) + ")");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.paramsErrorMessage("Unable to perform upload ItemPart operation");
        cfg.executionErrorMessage("Error performing upload ItemPart operation");
        cfg.postOnly(true);

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    String partId = params.optString("partId");
                    // If "file" holds something other than a `JSONObject`, the cast throws
                    // `ClassCastException`, and the catch below turns it into a generic
                    // `HttpException`.
                    JSONObject uploadFileJson = (JSONObject) params.get("file");
                    UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
                    // The file name is passed as null, so the upload check gets only the part's
                    // size and the service to test.
                    if (!ClientAppUtil.shouldAllowUpload(null, uploadedFile.getFileSize(), serviceName, serviceType)) {
                        RUtil.logger().log(Level.WARNING, "Error performing upload operation, File size or type not supported for this service");
                        throw new HttpException(403, 52, "Error performing upload operation, File size or type not supported for this service");
                    }
                    // Unlike the other helpers, only the item id, part id and file are passed on;
                    // folder and service are not.
                    JSONObject json = uploadItemPart(itemId, partId, uploadedFile);
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    // `HttpException`s, such as the 403/52 just above, are rethrown unchanged so
                    // they keep their status and code. Anything else is wrapped without a status.
                    if (e instanceof HttpException) {
                        throw (HttpException) e;
                    }
                    throw new HttpException("Error in uploading item part " + itemId, e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "uploadItemPartResponse", response.toResponseJson()
                );
            }
        }.execute();
    }

    //======= discovery commands ===================================================================
    // These call DiscoveryAdminUtil by reflection.
    private JSONObject item(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        // The class is looked up by name on every call. `getDeclaredMethod` needs the exact
        // parameter types, so a change in the target's signature shows up here as
        // `NoSuchMethodException`.
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            Method m = objClass.getDeclaredMethod(
                    "item", new Class[]{String.class, String.class, String.class, String.class});
            // Invoking with a null receiver works only for a static method. An exception thrown by
            // the target arrives wrapped in `InvocationTargetException`, so even an
            // `HttpException` raised there reaches callers wrapped in a new `HttpException`.
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{folderName, serviceName, serviceType, itemId});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in getting Item " + itemId, e);
            throw new HttpException("Error in getting Item " + itemId, e);
        }
    }

    /**
     * `parts` and `checkSum` are forwarded as the fifth and sixth arguments, matching the
     * six-`String` signature looked up below.
     */
    private JSONObject commitItem(String folderName, String serviceName, String serviceType, String itemId, String parts, String checkSum) {
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            Method m = objClass.getDeclaredMethod(
                    "commitItem", new Class[]{String.class, String.class, String.class, String.class, String.class, String.class});
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{folderName, serviceName, serviceType, itemId, parts, checkSum});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in commiting Item " + itemId, e);
            throw new HttpException("Error in commiting Item " + itemId, e);
        }

    }

    /**
     * Same reflective pattern as `item`, but targets the static "deleteItem" method with the four
     * identifying strings.
     */
    private JSONObject deleteItem(String folderName, String serviceName, String serviceType, String itemId) {
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            Method m = objClass.getDeclaredMethod(
                    "deleteItem", new Class[]{String.class, String.class, String.class, String.class});
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{folderName, serviceName, serviceType, itemId});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in deleting Item " + itemId, e);
            throw new HttpException("Error in deleting Item " + itemId, e);
        }
    }

    /**
     * Same reflective pattern as `item`, targeting the static "getItemParts" method with the four
     * identifying strings.
     */
    private JSONObject getItemParts(String folderName, String serviceName, String serviceType, String itemId) throws Exception {
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            Method m = objClass.getDeclaredMethod(
                    "getItemParts", new Class[]{String.class, String.class, String.class, String.class});
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{folderName, serviceName, serviceType, itemId});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error getting Item Parts for item " + itemId, e);
            throw new HttpException("Error getting Item Parts for item " + itemId, e);
        }
    }

    private JSONObject uploadItemPart(String itemId, String partId, UploadedFile uploadedFile) {
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            // Here the lookup is for three parameters, the last typed `UploadedFile`, so the
            // target's signature must match exactly.
            Method m = objClass.getDeclaredMethod("uploadItemPart", new Class[]{String.class, String.class, UploadedFile.class});
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{itemId, partId, uploadedFile});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in upload Item part for item " + itemId, e);
            throw new HttpException("Error in upload Item part for item " + itemId, e);
        }
    }
}
