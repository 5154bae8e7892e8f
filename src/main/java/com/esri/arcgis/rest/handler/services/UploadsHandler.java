/*
 * Serves the REST resource for a service's uploads as a whole. After the same capability check as
 * the per-item handler, it routes by operation name to upload, register, deleteItems or info, and
 * any other name renders the uploads HTML page. Upload and register check the file or item name
 * with ClientAppUtil.shouldAllowUpload and PathUtil.containsRelativePath. They then hand off to
 * DiscoveryAdminUtil through private helpers that log and rethrow failures as HttpException.
 * deleteItems turns a comma-separated id string into a list. info reports the service's size
 * limit, plus a part id ceiling when a cloud-native object store is used.
 */
package com.esri.arcgis.rest.handler.services;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.util.PathUtil;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Handler class that handles request to Uploads Operation in ArcGIS Server
 */
public class UploadsHandler implements RHandler {

	/**
	 * Largest part id reported by info, and reported only when SiteManager says a cloud-native
	 * object store is used.
	 */
	private static final int MAX_UPLOAD_PART_ID = 9999;
	
	/**
	 * No item id is read here, and an unknown operation name falls back to the uploads page rather
	 * than an error.
	 */
	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String folderName = rreq.getNamedToken("folderName");
		String serviceName = rreq.getNamedToken("serviceName");
		String serviceType = rreq.getNamedToken("serviceType");
		boolean supportsUploadsCapability = ClientAppUtil.supportsUploadsCapability(serviceName, serviceType);

		if (!supportsUploadsCapability && !isUploadAllowedWithoutCapability(rreq)) {
			// A whole-string match ignoring case picks the edit-capability message for image
			// services. Both branches answer 403 with code 51, the same values UploadItemHandler
			// gives through the SC_FORBIDDEN constant.
			if (serviceType != null && serviceType.matches("(?i)ImageServer")) {
				throw new HttpException(403, 51, "Edit Capability is not supported for this service");
			} else {
				throw new HttpException(403, 51, "Uploads Capability is not supported for this service");
			}
		}

		if (rreq.isOperation("upload")) {
			upload(rreq, folderName, serviceName, serviceType);
		} else if (rreq.isOperation("register")) {
			register(rreq, folderName, serviceName, serviceType);
		} else if (rreq.isOperation("deleteItems")) {
			deleteItems(rreq, folderName, serviceName, serviceType);
		} else if (rreq.isOperation("info")) {
			info(rreq, folderName, serviceName, serviceType);
		}
		else {
			uploads(rreq, folderName, serviceName, serviceType);
		}
	}

	/**
	 * Same rule as in UploadItemHandler. Only a non-empty name with type "featureServer", in any
	 * case, defers to ClientAppUtil.ifRequestFromTrustedServer; everything else returns false.
	 */
	private boolean isUploadAllowedWithoutCapability(RRequest rreq) {
		String serviceType = rreq.getNamedToken("serviceType");
		String serviceName = rreq.getNamedToken("serviceName");
		if (RUtil.isEmptyString(serviceType) || RUtil.isEmptyString(serviceName)) {
			return false;
		}
		if ("featureServer".equalsIgnoreCase(serviceType))
			return ClientAppUtil.ifRequestFromTrustedServer(rreq, serviceType);
		return false;
	}

	/**
	 * Handles GET, POST HTTP requests for getting List of files/items on Uploads
	 * Resource
	 */
	private void uploads(RRequest rreq, final String folderName, final String serviceName, final String serviceType)
			throws IOException, ServletException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/uploads.jsp"),
				"Uploads : (" + serviceName + ")");
		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		// The list page is offered in HTML only.
		cfg.supportedFormats(RFormat.HTML);
		cfg.executionErrorMessage("Error in getting uploads for service " + serviceName);
		new StaticResourceTemplate(cfg) {

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				return null;
			}

			@Override
			protected JSONObject doResource() {
				return null;
			}
		}.execute();
	}

	/**
	 * Handles GET, POST HTTP requests for uploading file/item on Uploads Resource
	 */
	private void upload(RRequest rreq, final String folderName, final String serviceName, final String serviceType)
			throws IOException, ServletException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/uploadItem.jsp"),
				"Upload Item :");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform upload operation");
		cfg.executionErrorMessage("Error performing upload operation");
		cfg.postOnly(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try {
					// get throws if the file field is absent, and the cast fails if it is not a
					// JSON object. Both end in the generic catch as a wrapped HttpException.
					JSONObject uploadFileJson = (JSONObject) params.get("file");
					UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
					// Both client file name and size go to the policy check, unlike uploadPart,
					// which passes only the size; rejection answers 403 with code 52.
					if (!ClientAppUtil.shouldAllowUpload(uploadedFile.getClientFileName(),
							uploadedFile.getFileSize(), serviceName, serviceType)) {
						RUtil.logger().log(Level.WARNING,
								"Error performing upload operation, File size or type not supported for this service");
						throw new HttpException(403, 52,
								"Error performing upload operation, File size or type not supported for this service");
					}
					// Runs after the policy check, so a name that is both of a rejected type and
					// path-like gets 403, not 400.
					if (PathUtil.containsRelativePath(uploadedFile.getClientFileName())) {
						RUtil.logger().log(Level.WARNING, "Error performing upload operation, invalid filename");
						throw new HttpException(400, "Error performing upload operation, invalid filename");
					}
					// An empty or missing description leaves the description already on the
					// UploadedFile untouched.
					String description = params.optString("description");
					if (!RUtil.isEmptyString(description)) {
						uploadedFile.setDescription(description);
					}

					JSONObject json = uploadItem(folderName, serviceName, serviceType, uploadedFile);
					return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
				} catch (Exception e) {
					// HttpException passes through to keep its status; other failures are logged
					// and wrapped.
					if (e instanceof HttpException) {
						throw (HttpException) e;
					} else {
						RUtil.logger().log(Level.WARNING, "Error performing upload operation", e);
						throw new HttpException("Error performing upload operation", e);
					}
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("uploadResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Handles GET, POST HTTP requests for registering an item on Uploads Resource
	 */
	private void register(RRequest rreq, final String folderName, final String serviceName, final String serviceType)
			throws IOException, ServletException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/registerItem.jsp"),
				"Register Item :");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform register operation");
		cfg.executionErrorMessage("Error performing register operation");
		cfg.postOnly(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try {
					String itemName = params.optString("itemName");
					// Register carries no file content, so size 0 is passed alongside the item
					// name.
					if (!ClientAppUtil.shouldAllowUpload(itemName, 0, serviceName, serviceType)) {
						RUtil.logger().log(Level.WARNING,
								"Error performing register operation, File type not supported for this service");
						throw new HttpException(403, 52,
								"Error performing register operation, File type not supported for this service");
					}
					if (PathUtil.containsRelativePath(itemName)) {
						RUtil.logger().log(Level.WARNING, "Error performing register operation, invalid itemname");
						throw new HttpException(400, "Error performing register operation, invalid itemname");
					}
					// description may be empty; it is forwarded as is.
					String description = params.optString("description");
					// An empty item name gets through both checks above: nothing to register.
					if (RUtil.isEmptyString(itemName)) {
						throw new HttpException(400, "Unable to perform register operation");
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
				return RUtil.toMap("registerResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Handles GET, POST HTTP requests for deleting items on Uploads Resource
	 */
	private void deleteItems(RRequest rreq, final String folderName, final String serviceName,
			final String serviceType) throws IOException, ServletException {
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/services/uploads/deleteItems.jsp"),
				"Delete Items");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform uploads delete items operation");
		cfg.executionErrorMessage("Error performing uploads delete items operation");
		cfg.postOnly(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				List<String> itemIds = new ArrayList<String>();
				try {
					// getString throws when itemIds is absent, which ends up as the wrapped
					// HttpException. Example: "a, ,b," splits into "a", " ", "b", because split
					// drops the trailing empty string. After trimming and skipping blanks the list
					// is [a, b].
					String[] itemIdParts = params.getString("itemIds").split(",");
					for (String itemId : itemIdParts) {
						if (!itemId.trim().isEmpty()) {
							itemIds.add(itemId.trim());
						}
					}
					// An all-blank input still reaches DiscoveryAdminUtil, with an empty list.
					JSONObject json = deleteItems(folderName, serviceName, serviceType, itemIds);
					return AGSResponse.newInstance(json.toString().getBytes("utf-8"), null);
				} catch (Exception e) {
					throw new HttpException("Error in deleting Items", e);
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("deleteItemsResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Handles GET, POST HTTP requests for getting upload limits on Uploads Resource
	 */
	private void info(RRequest rreq, final String folderName, final String serviceName,
			final String serviceType) throws IOException, ServletException {
		
		// Built with no view and JSON as the only format, and without postOnly, unlike the other
		// operations here.
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, null);
		cfg.supportedFormats(RFormat.JSON);
		cfg.paramsErrorMessage("Error performing uploads info operation");
		cfg.executionErrorMessage("Error performing uploads info operation");
		
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				try {
					JSONObject serviceConfig = ClientAppUtil.getServiceConfig(serviceName, serviceType);					
					// -1 is kept when the service has no config or the config lacks
					// maxUploadFileSize.
					long maxUploadFileSize = -1;
					if (serviceConfig != null) {
						maxUploadFileSize = serviceConfig.optLong("maxUploadFileSize", -1);
					}
					JSONObject infoJson = new JSONObject();
					
					// Example: with a cloud-native object store and no configured limit, the body
					// holds maxUploadPartId 9999 and maxUploadFileSize -1; otherwise only
					// maxUploadFileSize appears.
					if(SiteManager.getInstance().isCloudNativeObjectStoreUsed()) {
						infoJson.put("maxUploadPartId",MAX_UPLOAD_PART_ID);
					}
					infoJson.put("maxUploadFileSize",maxUploadFileSize);

					return AGSResponse.newInstance(infoJson.toString().getBytes("utf-8"), null);
					
				} catch (Exception e) {
					if (e instanceof HttpException) {
						throw (HttpException) e;
					} else {
						RUtil.logger().log(Level.WARNING, "Error performing uploads info operation", e);
						throw new HttpException("Error performing uploads info operation", e);
					}
				}
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return null;
			}
		}.execute();
	}
	/**
	 * These helpers log with the service name rather than an item id.
	 */
	private JSONObject uploadItem(String folderName, String serviceName, String serviceType, UploadedFile uploadedFile) {
		try {
			return DiscoveryAdminUtil.uploadItem(folderName, serviceName, serviceType, uploadedFile);
		} catch (Exception e) {
			RUtil.logger().log(Level.WARNING, "Error in upload Item for service " + serviceName, e);
			throw new HttpException("Error in upload Item for service " + serviceName, e);
		}
	}

	/**
	 * Forwards the item name and the possibly empty description from register unchanged.
	 */
	private JSONObject registerItem(String folderName, String serviceName, String serviceType, String itemName,
			String description) {
		try {
			return DiscoveryAdminUtil.registerItem(folderName, serviceName, serviceType, itemName, description);
		} catch (Exception e) {
			RUtil.logger().log(Level.WARNING, "Error in getting register Item for service " + serviceName, e);
			throw new HttpException("Error in getting register Item for service " + serviceName, e);
		}
	}

	/**
	 * Receives ids already trimmed and free of blanks from the deleteItems operation.
	 */
	private JSONObject deleteItems(String folderName, String serviceName, String serviceType, List<String> itemIds) {
		try {
			return DiscoveryAdminUtil.deleteItems(folderName, serviceName, serviceType, itemIds);
		} catch (Exception e) {
			RUtil.logger().log(Level.WARNING, "Error in deleting Items", e);
			throw new HttpException("Error in deleting Items", e);
		}
	}

}
