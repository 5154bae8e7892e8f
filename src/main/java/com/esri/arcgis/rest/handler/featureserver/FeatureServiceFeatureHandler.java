/*
 * Handles requests on one feature of a feature service layer. After the owner-role and app-id
 * checks, the operation name picks one of three attachment edits; any other request reads the
 * feature itself. Each branch creates a FeatureServiceClient for the named service and sets the
 * layer breadcrumb name. It then configures an OperationTemplate with a JSP view, formats and
 * error messages, and runs an anonymous subclass whose doOperation forwards the params to
 * "layers/{layerId}/features/{featureId}" on that client. The add and update branches also
 * override the paramsCheck hook to refuse attachments by file type, size or content type.
 * requestAttributes hands the client and the response JSON to the view under a key specific to
 * each branch.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.multipart.UploadedFile;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class FeatureServiceFeatureHandler implements RHandler
{
	public void service(RRequest rreq) throws IOException, ServletException
	{
		String serviceName = rreq.getNamedToken("serviceName");
		// A non-numeric layerId makes Long.parseLong throw NumberFormatException, while featureId
		// stays a String and is copied into the resource path without parsing.
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		String featureId = rreq.getNamedToken("featureId");
		
		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		
		// An application that is not allowed for this service gets a 403 before any operation name
		// is examined.
		if(! ClientAppUtil.isAppIdAllowedForService(rreq))
		{
			throw new HttpException(403, "The service request is not allowed from this application");
		}
		
		// The operation names are tested in this order, and each match returns at once. A request
		// with no operation, or with any other name, falls through to the plain feature read.
		if(rreq.isOperation("addAttachment"))
		{
			addAttachment(rreq, serviceName, layerId, featureId);
			return;
		}
		if(rreq.isOperation("updateAttachment"))
		{
			updateAttachment(rreq, serviceName, layerId, featureId);
			return;
		}
		if(rreq.isOperation("deleteAttachments"))
		{
			deleteAttachments(rreq, serviceName, layerId, featureId);
			return;
		}
		
		feature(rreq, serviceName, layerId, featureId);
	}

	private void deleteAttachments(final RRequest rreq, final String serviceName, final long layerId, final String featureId) throws IOException, ServletException
	{
		RUtil.logger().finest("In deleteAttachments");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/deleteAttachments.jsp"), "Delete Attachments: (Feature ID" + featureId + ")");
		
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		
		// The layer name is looked up on the client only when HTML output is requested; for JSON
		// the lookup is skipped and null is passed.
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : null);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform delete attachments operation");
		cfg.executionErrorMessage("Error performing delete attachments operation");
		
		// The anonymous subclass captures client, rreq, layerId and featureId from this method,
		// which is why they are declared final.
		new OperationTemplate(cfg)
		{
			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				// For example, layerId 3 and featureId "12" address "layers/3/features/12" with
				// the operation "deleteAttachments".
				return client.handleRequest("layers/" + layerId + "/features/" + featureId, 
										"deleteAttachments", 
										params, 
										ClientAppUtil.createAGSInput(rreq));
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				// The response is converted to JSON here and stored next to the client under
				// "deleteAttachmentsResponse".
				return RUtil.toMap("featureServiceClient", client, 
								"deleteAttachmentsResponse", response.toResponseJson());
			}
		}.execute();
	}

	private void updateAttachment(final RRequest rreq, final String serviceName, final long layerId, final String featureId) throws IOException, ServletException
	{
		RUtil.logger().finest("In updateAttachment");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/updateAttachment.jsp"), "Update Attachment: (Feature ID" + featureId + ")");
		
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : null);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform update attachment operation");
		cfg.executionErrorMessage("Error performing update attachment operation");
		
		new OperationTemplate(cfg)
		{
			@Override
			protected void paramsCheck(JSONObject params)
			{
				// Without an "attachment" param no file checks run, and the params pass on
				// unchanged.
				if (params.has("attachment"))
				{

					// This is a bare cast, so a value that is not a JSON object throws a
					// ClassCastException here. addAttachment instead turns that case into a 400.
					JSONObject uploadFileJson = (JSONObject) params.get("attachment");
					UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
					// Check file type and size
					if (!ClientAppUtil.shouldAllowUpload(uploadedFile.getClientFileName(), uploadedFile.getFileSize(), serviceName, rreq.getNamedToken("serviceType")))
					{
						RUtil.logger().log(Level.WARNING, "Error in uploading attachment file, File size or type not supported for this service");
						throw new HttpException(403, 52, "Error in uploading attachment file, File size or type not supported for this service");
					}
					// Whitespace is stripped before the test, so a value such as "text/ html"
					// cannot slip past it. The character class also removes literal '|'
					// characters. A null content type becomes "" and passes.
					String contentType = uploadedFile.getContentType();
					contentType = (contentType != null) ? contentType.replaceAll("[\\s|\\t|\\r\\n]+", "").trim() : "";
					// Matches case-insensitively any type with a slash followed by htm, html or
					// svg. For example, "image/svg+xml" and "TEXT/HTML;charset=utf-8" are refused,
					// while "image/png" passes.
					if ((contentType != null) && (contentType.matches("^(?i)(.*/(htm|html|svg).*)")))
					{
						RUtil.logger().log(Level.WARNING, "Error in uploading attachment file, Unsupported ContentType");
						throw new HttpException(403, 52, "Error in uploading attachment file, Unsupported ContentType");
					}
				}
			}
			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				return client.handleRequest("layers/" + layerId + "/features/" + featureId, 
										"updateAttachment", 
										params, 
										ClientAppUtil.createAGSInput(rreq));
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return RUtil.toMap("featureServiceClient", client, 
								"updateAttachmentResponse", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Suppresses unchecked-conversion warnings for the whole method.
	 */
	@SuppressWarnings("unchecked")
	private void addAttachment(final RRequest rreq, final String serviceName, final long layerId, final String featureId) throws IOException, ServletException
	{
		RUtil.logger().finest("In addAttachment");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/addAttachment.jsp"), "Add Attachment: (Feature ID" + featureId + ")");
		
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : null);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform add attachment operation");
		cfg.executionErrorMessage("Error performing add attachment operation");
		
		new OperationTemplate(cfg)
		{

			@Override
			protected void paramsCheck(JSONObject params)
			{
				if (params.has("attachment"))
				{
					JSONObject uploadFileJson = null;
					// Both a failing get and a failed cast to JSONObject end here. The message is
					// added to the request and a 400 is thrown.
					try
					{
						uploadFileJson = (JSONObject) params.get("attachment");
					}
					catch (Exception e)
					{
						rreq.addErrorMessage("Invalid 'attachment' param");
						throw new HttpException(400, "Invalid 'attachment' param");
					}
					UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
					String serviceType = rreq.getNamedToken("serviceType");
					String extensionType = null;

					// For an extension service type, the config is fetched as a MapServer, with
					// the original type passed as the extension.
					if (ClientAppUtil.isExtensionServiceType(serviceType))
					{
						extensionType = serviceType;
						serviceType = "MapServer";
					}

					JSONObject serviceConfig = AGSConnectorFactory.getConnector().getServiceConfig(serviceName, serviceType, extensionType);

					// The upload is refused if either the file-type test or the file-size test
					// against the service config fails.
					if (!ClientAppUtil.shouldAllowUploadByFileType(uploadedFile.getClientFileName(), serviceConfig) || !ClientAppUtil.shouldAllowUploadByFileSize(uploadedFile.getFileSize(), serviceConfig))
					{
						// If the config has no "maxUploadFileSize", -1 is logged in its place.
						long maxUploadFileSize = serviceConfig.optLong("maxUploadFileSize", -1);
						// The logged service URL uses the extension type when one was found,
						// otherwise the service type.
						RUtil.logger().log(Level.WARNING, "9032$ERROR_UPLOAD_ATTACHMENT", new Object[] { maxUploadFileSize, ClientUrlUtil.service(rreq, serviceName, (extensionType == null) ? serviceType : extensionType) });
						throw new HttpException(403, 52, "Error in uploading attachment file, File size or type not supported for this service");
					}

					String contentType = uploadedFile.getContentType();
					// This applies the same whitespace stripping and HTML/SVG content-type test as
					// updateAttachment.
					contentType = (contentType != null) ? contentType.replaceAll("[\\s|\\t|\\r\\n]+", "").trim() : "";
					if ((contentType != null) && (contentType.matches("^(?i)(.*/(htm|html|svg).*)")))
					{
						RUtil.logger().log(Level.WARNING, "Error in uploading attachment file, Unsupported ContentType");
						throw new HttpException(403, 52, "Error in uploading attachment file, Unsupported ContentType");
					}
				}
			}

			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				return client.handleRequest("layers/" + layerId + "/features/" + featureId, 
										"addAttachment", 
										params, 
										ClientAppUtil.createAGSInput(rreq));
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return RUtil.toMap("featureServiceClient", client, 
								"addAttachmentResponse", response.toResponseJson());
			}
		}.execute();
	}
	
	private void feature(final RRequest rreq, final String serviceName, final long layerId, final String featureId) throws IOException, ServletException
	{
		RUtil.logger().finest("In feature");
		
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : null);
		
		// This view is built with newInstanceWithDefaultJsonUrl, unlike the attachment views
		// above.
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fsfeature.jsp"), "Feature (ID: " + featureId + ")");
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		// Only the feature read offers GeoJSON and PGEOJSON in addition to HTML and JSON.
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.GEOJSON, RFormat.PGEOJSON);
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		// A request with no query string is accepted, so a bare GET of the feature URL returns the
		// feature.
		cfg.emptyQueryStringAllowed(true);
		cfg.gatherParams(true);
		
		new OperationTemplate(cfg)
		{
			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				// The empty operation name requests the feature resource itself rather than an
				// operation on it.
				return fsclient.handleRequest("layers/" + layerId + "/features/" + featureId, 
										"", 
										params, 
										ClientAppUtil.createAGSInput(rreq));
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return RUtil.toMap("featureServiceClient", fsclient, 
								"featureResponse", response.toResponseJson());
			}
		}.execute();
	}
}
