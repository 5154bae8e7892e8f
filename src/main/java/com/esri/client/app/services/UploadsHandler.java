/*
 * Serves the service-level uploads endpoint. After the same uploads capability check as the item
 * handler, `service` routes the "upload", "register" and "info" operations and renders an HTML
 * page for anything else. Upload and register are post-only operations: they test the file name,
 * and for upload the size, with `shouldAllowUpload` before calling `DiscoveryAdminUtil` by
 * reflection. Info reads the size limit from the service configuration and returns it as JSON.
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
 * Uploads handler
 */
public class UploadsHandler implements RHandler {

    /**
     * Same capability gate as the per-item handler. There is no item id here, so any service that
     * passes the gate reaches one of the four handlers.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        if (!ClientAppUtil.supportsUploadsCapability(serviceName, serviceType)) {
            // Whole-token, case-insensitive match: only "ImageServer" in any case gets the "Edit
            // Capability" message. Every other type gets the "Uploads Capability" message, with
            // the same 403/51.
            if (serviceType != null && serviceType.matches("(?i)ImageServer")) {
                throw new HttpException(403, 51, "Edit Capability is not supported for this service");
            } else {
                throw new HttpException(403, 51, "Uploads Capability is not supported for this service");
            }
        }

        if (rreq.isOperation("upload")) {
            upload(rreq, folderName, serviceName, serviceType);
            return;
        }
        if (rreq.isOperation("register")) {
            register(rreq, folderName, serviceName, serviceType);
            return;
        }
        if (rreq.isOperation("info")) {
            info(rreq, folderName, serviceName, serviceType);
            return;
        }

        // An unknown operation, or none, renders the uploads page rather than returning an error.
        uploads(rreq, folderName, serviceName, serviceType);
    }

    /**
     * HTML-only page. `doResource` and `requestAttributes` both return null, so this handler gives
     * the page no data of its own.
     */
    private void uploads(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException,
            ServletException {
        RUtil.logger().finest("In service uploads");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/services/uploads/uploads.jsp"),
                "Uploads : (" + serviceName + ")");

        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML
        );
        cfg.executionErrorMessage("Error in getting uploads for service " + serviceName);

        new StaticResourceTemplate(cfg) {
            @Override
            protected JSONObject doResource() {
                return null;
            }

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return null;
            }
        }.execute();
    }

    private void upload(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException,
            ServletException {
        RUtil.logger().finest("In service upload");
        // Unlike the per-item views, this one is built with `newInstance` and a fixed title with
        // no item id.
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/services/uploads/uploadItem.jsp"),
                "Upload Item :");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.paramsErrorMessage("Unable to perform upload operation");
        cfg.executionErrorMessage("Error performing upload operation");
        cfg.postOnly(true);

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    JSONObject uploadFileJson = (JSONObject) params.get("file");
                    UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
                    // The client's file name is passed here, unlike in part uploads, so the name
                    // as well as the size reaches the check. A failure gives 403 with code 52.
                    if (!ClientAppUtil.shouldAllowUpload(uploadedFile.getClientFileName(), uploadedFile.getFileSize(), serviceName, serviceType)) {
                        RUtil.logger().log(Level.WARNING, "Error performing upload operation, File size or type not supported for this service");
                        throw new HttpException(403, 52, "Error performing upload operation, File size or type not supported for this service");
                    }
                    // The description is set only when it is non-empty, so an empty or absent
                    // value leaves the uploaded file's own description as it was.
                    String description = params.optString("description");
                    if (!RUtil.isEmptyString(description)) {
                        uploadedFile.setDescription(description);
                    }
                    JSONObject json = uploadItem(folderName, serviceName, serviceType, uploadedFile);

                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    // The 403/52 thrown above is rethrown as is. Other failures, such as a bad
                    // cast of "file", are logged and wrapped without a status.
                    if (e instanceof HttpException) {
                        throw (HttpException) e;
                    }
                    RUtil.logger().log(Level.WARNING, "Error performing upload operation", e);
                    throw new HttpException("Error performing upload operation", e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "uploadResponse", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * Registration is post-only and names an item without sending its content.
     */
    private void register(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException,
            ServletException {
        RUtil.logger().finest("In service register item");
        RView view = RView.newInstance(
                ClientAppUtil.clientFilePath("/services/uploads/registerItem.jsp"),
                "Register Item :");

        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(
                RFormat.HTML,
                RFormat.JSON
        );
        cfg.paramsErrorMessage("Unable to perform register operation");
        cfg.executionErrorMessage("Error performing register operation");
        cfg.postOnly(true);

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    String itemName = params.optString("itemName");
                    // The check receives the item name and a size of 0, so for registration the
                    // rule tested is the name and service, not file size.
                    if (!ClientAppUtil.shouldAllowUpload(itemName, 0, serviceName, serviceType)) {
                        RUtil.logger().log(Level.WARNING, "Error performing register operation, File type not supported for this service");
                        throw new HttpException(403, 52, "Error performing register operation, File type not supported for this service");
                    }
                    String description = params.optString("description");
                    // An empty item name stops registration and returns null to the template,
                    // after the check above has already run with that empty name.
                    if (RUtil.isEmptyString(itemName)) {
                        return null;
                    }
                    JSONObject json = registerItem(folderName, serviceName, serviceType, itemName, description);

                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    if (e instanceof HttpException) {
                        throw (HttpException) e;
                    }
                    RUtil.logger().log(Level.WARNING, "Error performing register operation", e);
                    throw new HttpException("Error performing register operation", e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap(
                        "registerResponse", response.toResponseJson()
                );
            }
        }.execute();
    }

    /**
     * The template gets a null view and only the JSON format. Info is not marked post-only, so it
     * can be read with GET.
     */
    private void info(RRequest rreq, final String folderName, final String serviceName, final String serviceType) throws IOException,
            ServletException {
        RUtil.logger().finest("In upload info");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
        cfg.supportedFormats(
                RFormat.JSON
        );
        cfg.paramsErrorMessage("Error performing uploads info operation");
        cfg.executionErrorMessage("Error performing uploads info operation");

        new OperationTemplate(cfg) {
            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try {
                    JSONObject serviceConfig = ClientAppUtil.getServiceConfig(serviceName, serviceType);
                    // -1 is the value reported when there is no service configuration or no
                    // "maxUploadFileSize" key. A configuration holding 1048576 yields
                    // {"maxUploadFileSize":1048576}; a missing one yields
                    // {"maxUploadFileSize":-1}.
                    long maxUploadFileSize = -1;
                    if (serviceConfig != null) {
                        maxUploadFileSize = serviceConfig.optLong("maxUploadFileSize", -1);
                    }
                    JSONObject infoJson = new JSONObject();
                    infoJson.put("maxUploadFileSize", maxUploadFileSize);
                    return AGSResponse.newInstance(infoJson.toString().getBytes("utf-8"), null);
                } catch (Exception e) {
                    if (e instanceof HttpException) {
                        throw (HttpException) e;
                    }
                    RUtil.logger().log(Level.WARNING, "Error performing uploads info operation", e);
                    throw new HttpException("Error performing uploads info operation", e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // No view is rendered for info, so no request attributes are needed.
                return null;
            }
        }.execute();
    }

    //======= discovery commands ===================================================================
    // These call DiscoveryAdminUtil by reflection.
    private JSONObject uploadItem(String folderName, String serviceName, String serviceType, UploadedFile uploadedFile) {
        // Looks up the static "uploadItem" with three strings and an `UploadedFile`. Any failure,
        // including lookup errors and target exceptions wrapped in `InvocationTargetException`, is
        // logged and rethrown as `HttpException`.
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            Method m = objClass.getDeclaredMethod(
                    "uploadItem", new Class[]{String.class, String.class, String.class, UploadedFile.class});
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{folderName, serviceName, serviceType, uploadedFile});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in upload Item for service " + serviceName, e);
            throw new HttpException("Error in upload Item for service " + serviceName, e);
        }

    }

    /**
     * The description is passed even when empty; only the caller's item-name check decides whether
     * this runs.
     */
    private JSONObject registerItem(String folderName, String serviceName, String serviceType, String itemName, String description) {
        try {
            Class<?> objClass = Class.forName("com.esri.discovery.app.util.DiscoveryAdminUtil");
            Method m = objClass.getDeclaredMethod(
                    "registerItem", new Class[]{String.class, String.class, String.class, String.class, String.class});
            JSONObject json = (JSONObject) m.invoke(null, new Object[]{folderName, serviceName, serviceType, itemName, description});
            return json;
        } catch (Exception e) {
            RUtil.logger().log(Level.WARNING, "Error in getting register Item for service " + serviceName, e);
            throw new HttpException("Error in getting register Item for service " + serviceName, e);
        }
    }
}
