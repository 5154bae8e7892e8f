/*
 * Serves the REST resource for one uploaded item of a service. It first rejects services without
 * the uploads capability, then requires an item id from the URL. It then routes by operation name
 * to the item view, its part listing, part upload, commit or delete. Each route wraps a
 * StaticResourceTemplate for read views or an OperationTemplate for POST-only actions, both set up
 * for HTML and JSON. The template callback calls a private helper that forwards to
 * DiscoveryAdminUtil and turns any failure into a logged HttpException. Folder, service name,
 * service type and item id are read once from named URL tokens and passed down unchanged, and
 * nothing is kept between requests.
 */
package com.esri.arcgis.rest.handler.services;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.multipart.UploadedFile;
import com.esri.arcgis.rest.framework.util.DiscoveryAdminUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handler class that handles request to Upload Item Operation in ArcGIS Server
 */
public class UploadItemHandler implements RHandler
{

    /**
     * Checks run in a fixed order. The capability check comes first, so a service without uploads
     * gets 403 with code 51 even when the item id is missing. The item id check comes next,
     * answers 400 and stops. An operation name that matches none of the listed ones falls through
     * to the plain item view.
     */
    @Override
    public void service(RRequest rreq) throws IOException, ServletException
    {
        String folderName = rreq.getNamedToken("folderName");
        String serviceName = rreq.getNamedToken("serviceName");
        String serviceType = rreq.getNamedToken("serviceType");
        // Looked up from the service name and type; a false result can still be overridden by
        // isUploadAllowedWithoutCapability below.
        boolean supportsUploadsCapability = ClientAppUtil.supportsUploadsCapability(serviceName, serviceType);
        if (!supportsUploadsCapability && !isUploadAllowedWithoutCapability(rreq))
        {
            // The pattern must match the whole type, ignoring case. So "imageserver" or
            // "IMAGESERVER" get the edit-capability message, while "FeatureServer" or a null type
            // get the uploads-capability one. Both answer with status 403 and code 51.
            if (serviceType != null && serviceType.matches("(?i)ImageServer"))
            {
                throw new HttpException(HttpServletResponse.SC_FORBIDDEN, 51, "Edit Capability is not supported for this service");
            }
            else
            {
                throw new HttpException(HttpServletResponse.SC_FORBIDDEN, 51, "Uploads Capability is not supported for this service");
            }
        }
        String itemId = rreq.getNamedToken("itemId");
        if (RUtil.isEmptyString(itemId))
        {
            // The error is written straight to the servlet response rather than thrown, so the
            // method has to return right after it.
            rreq.getResponse().sendError(HttpServletResponse.SC_BAD_REQUEST, "Item Id required");
            return;
        }
        if (rreq.isOperation("parts"))
        {
            getItemParts(rreq, folderName, serviceName, serviceType, itemId);
        }
        else if (rreq.isOperation("uploadPart"))
        {
            uploadItemPart(rreq, folderName, serviceName, serviceType, itemId);
        }
        else if (rreq.isOperation("commit"))
        {
            commitItem(rreq, folderName, serviceName, serviceType, itemId);
        }
        else if (rreq.isOperation("delete"))
        {
            deleteItem(rreq, folderName, serviceName, serviceType, itemId);
        }
        else if (rreq.isOperation("download"))
        {
        }
        else
        {
            item(rreq, folderName, serviceName, serviceType, itemId);
        }
    }

    /**
     * Feature services may accept uploads without the capability when the request comes from a trusted server
     */
    private boolean isUploadAllowedWithoutCapability(RRequest rreq)
    {
        // Reads the tokens again from the request instead of taking them as arguments. Example:
        // type "FEATURESERVER" with a non-empty name passes the equalsIgnoreCase test, and the
        // answer is whatever ClientAppUtil.ifRequestFromTrustedServer returns. An empty name or
        // type, or any other type such as "MapServer", gives false.
        String serviceType = rreq.getNamedToken("serviceType");
        String serviceName = rreq.getNamedToken("serviceName");
        if (RUtil.isEmptyString(serviceType) || RUtil.isEmptyString(serviceName))
        {
            return false;
        }
        if ("featureServer".equalsIgnoreCase(serviceType))
        {
            return ClientAppUtil.ifRequestFromTrustedServer(rreq, serviceType);
        }
        return false;
    }

    /**
     * Handles GET, POST HTTP requests for getting item information on Item Resource
     */
    private void item(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException, ServletException
    {   
        // The item id is HTML-encoded in the page title; the view takes its default JSON URL.
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/uploads/upload.jsp"), "Item : (" + RUtil.encodeHtml(itemId) + ")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Unable to get item "+ itemId);
        new StaticResourceTemplate(cfg) {

            // Hands the resource JSON to the view under the key "item".
            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                return RUtil.toMap("item", response);
            }

            @Override
            protected JSONObject doResource() {
                // The helper already logs and throws HttpException; this catch covers anything
                // else and logs once more with the item id.
                try{
                    return item(folderName, serviceName, serviceType, itemId);
                }catch(Exception e){
                    RUtil.logger().log(Level.WARNING, "Error in getting item " + itemId, e);
                    throw new HttpException("Error in getting Item " + itemId, e);
                }
            }
        }.execute();
    }

    /**
     * Handles GET, POST HTTP requests for committing an item on Item Resource
     */
    private void commitItem(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException, ServletException
    {
        // Unlike the item and parts views, the operation views are built without a default JSON
        // URL.
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/commitItem.jsp"), "Commit Item : (" + RUtil.encodeHtml(itemId) + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform commit item " + itemId);
        cfg.executionErrorMessage("Error performing commit item " + itemId);
        // Restricts commit to POST; delete and uploadPart set the same flag.
        cfg.postOnly(true);
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                // optString yields an empty string when parts or checkSum is absent, so both are
                // always forwarded, possibly empty.
                String parts = params.optString("parts");
                String checkSum = params.optString("checkSum");
                try{
                    JSONObject json = commitItem(folderName, serviceName, serviceType, itemId, parts, checkSum);
                    // getBytes with a charset name can throw the checked
                    // UnsupportedEncodingException, which the surrounding catch also handles. The
                    // result JSON is sent as UTF-8 bytes with a null second argument.
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                }catch(Exception e){
                    // Any failure, including the HttpException already raised by the helper, is
                    // wrapped in a fresh HttpException here.
                    throw new HttpException("Error in commiting Item " + itemId, e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("commitResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * Handles GET, POST HTTP requests for deleting item's data and definitions on Item Resource
     */
    private void deleteItem(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException, ServletException
    {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/deleteItem.jsp"), "Delete Item : (" + RUtil.encodeHtml(itemId) + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform delete item " + itemId);
        cfg.executionErrorMessage("Error performing delete operation item " + itemId);
        cfg.postOnly(true);
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) {
                try{
                    JSONObject json = deleteItem(folderName, serviceName, serviceType, itemId);
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                }catch(Exception e){
                    throw new HttpException("Error in deleting Item " + itemId, e);
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                // toMap takes alternating keys and values here, so the view receives both the
                // delete result and the item id.
                return RUtil.toMap("deleteResponse", response.toResponseJson(), "itemId", itemId);
            }
        }.execute();
    }

    /**
     * Handles GET, POST HTTP requests for getting information about parts that were created on Item Resource
     */
    private void getItemParts(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException, ServletException
    {
        RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/services/uploads/itemParts.jsp"), "Item Parts : (" + RUtil.encodeHtml(itemId) + ")");
        StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.executionErrorMessage("Error get item parts for item  "+ itemId);
        new StaticResourceTemplate(cfg) {

            @Override
            protected Map<String, Object> requestAttributes(JSONObject response) {
                // Hands the parts JSON to the view under the key "getItemPartsResponse".
                return RUtil.toMap("getItemPartsResponse", response);
            }

            @Override
            protected JSONObject doResource() {
                try{
                    return getItemParts(folderName, serviceName, serviceType, itemId);
                }catch(Exception e){
                    RUtil.logger().log(Level.WARNING, "Error getting item parts for item " + itemId, e);
                    throw new HttpException("Error getting item parts for item " + itemId, e);
                }
            }
        }.execute();
    }

    /**
     * Handles GET, POST HTTP requests for uploading a part of an item on Item Resource
     */
    private void uploadItemPart(RRequest rreq, final String folderName, final String serviceName, final String serviceType, final String itemId) throws IOException, ServletException
    {
        RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/uploadItemPart.jsp"), "Upload Item Part : (" + RUtil.encodeHtml(itemId) + ")");
        OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
        cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
        cfg.paramsErrorMessage("Unable to perform upload ItemPart operation");
        cfg.executionErrorMessage("Error performing upload ItemPart operation");
        cfg.postOnly(true);
        new OperationTemplate(cfg) {

            @Override
            protected AGSResponse doOperation(JSONObject params) 
            {
                try
                {
                    // partId is taken as given and is an empty string when missing. The file field
                    // must hold a JSON object, or get or the cast fails and ends in the generic
                    // catch below.
                    String partId = params.optString("partId");
                    JSONObject uploadFileJson = (JSONObject) params.get("file");
                    UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
                    // For a part only the size goes to the policy check: the file name argument is
                    // null, unlike the whole-file upload in UploadsHandler.
                    if (!ClientAppUtil.shouldAllowUpload(null, uploadedFile.getFileSize(), serviceName, serviceType))
                    {
                        RUtil.logger().log(Level.WARNING, "Error performing upload operation, File size or type not supported for this service");
                        // Code 52 marks a rejected size or type, set apart from code 51 for a
                        // missing capability.
                        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, 52, "Error performing upload operation, File size or type not supported for this service");
                    }
                    JSONObject json = uploadItemPart(itemId, partId, uploadedFile);
                    return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
                }
                catch(Exception e)
                {
                    // Rethrowing HttpException as is keeps the 403 and code 52 above instead of
                    // wrapping them in a generic error.
                    if(e instanceof HttpException){
                        throw (HttpException) e;
                    } else {
                        throw new HttpException("Error in uploading item part " + itemId, e);
                    }   
                }
            }

            @Override
            protected Map<String, Object> requestAttributes(AGSResponse response) {
                return RUtil.toMap("uploadItemPartResponse", response.toResponseJson());
            }
        }.execute();
    }

    /**
     * The private helpers below share one shape. Each forwards its arguments to
     * DiscoveryAdminUtil, logs a warning naming the item id on failure and rethrows as
     * HttpException.
     */
    private JSONObject item(String folderName, String serviceName, String serviceType, String itemId) throws Exception
    {
        try
        {
            return DiscoveryAdminUtil.item(folderName, serviceName, serviceType, itemId);
        }
        catch (Exception e)
        {
            RUtil.logger().log(Level.WARNING, "Error in getting Item " + itemId, e);
            throw new HttpException("Error in getting Item " + itemId, e);
        }
    }

    /**
     * parts and checkSum are forwarded unchanged, with no check in this class.
     */
    private JSONObject commitItem(String folderName, String serviceName, String serviceType, String itemId, String parts, String checkSum) 
    {
        try
        {
            return DiscoveryAdminUtil.commitItem(folderName, serviceName, serviceType, itemId, parts, checkSum);
        }
        catch (Exception e)
        {
            RUtil.logger().log(Level.WARNING, "Error in commiting Item " + itemId, e);
            throw new HttpException("Error in commiting Item " + itemId, e);
        }
    }

    /**
     * Removes the item's data and definitions through DiscoveryAdminUtil, addressed by folder,
     * service and item id.
     */
    private JSONObject deleteItem(String folderName, String serviceName, String serviceType, String itemId)
    {
        try
        {
            return DiscoveryAdminUtil.deleteItem(folderName, serviceName, serviceType, itemId);
        }
        catch (Exception e)
        {
            RUtil.logger().log(Level.WARNING, "Error in deleting Item " + itemId, e);
            throw new HttpException("Error in deleting Item " + itemId, e);
        }
    }

    /**
     * Returns the part listing JSON that getItemParts above passes to its view.
     */
    private JSONObject getItemParts(String folderName, String serviceName, String serviceType, String itemId) throws Exception
    {
        try
        {
            return DiscoveryAdminUtil.getItemParts(folderName, serviceName, serviceType, itemId);
        }
        catch (Exception e)
        {
            RUtil.logger().log(Level.WARNING, "Error getting Item Parts for item " + itemId, e);
            throw new HttpException("Error getting Item Parts for item " + itemId, e);
        }
    }

    /**
     * Unlike the other helpers, the part upload is addressed by item id and part id alone, without
     * folder, service name or type.
     */
    private JSONObject uploadItemPart(String itemId, String partId, UploadedFile uploadedFile)
    {
        try
        {
            return DiscoveryAdminUtil.uploadItemPart(itemId, partId, uploadedFile);
        }
        catch (Exception e)
        {
            RUtil.logger().log(Level.WARNING, "Error in upload Item part for item " + itemId, e);
            throw new HttpException("Error in upload Item part for item " + itemId, e);
        }
    }
}
