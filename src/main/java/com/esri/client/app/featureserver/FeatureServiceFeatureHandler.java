/*
 * Handles one feature of a layer: addAttachment, updateAttachment and deleteAttachments go to
 * their own methods, and any other request shows the feature. Every method labels the layer
 * breadcrumb, using the layer name for HTML and null otherwise. Each runs an OperationTemplate
 * that calls handleRequest on the path "layers/L/features/F", with the operation name or an empty
 * one for the plain feature view. The add and update paths override paramsCheck to refuse an
 * uploaded attachment that ClientAppUtil.shouldAllowUpload rejects. Responses reach each JSP as
 * request attributes named after the operation.
 */
package com.esri.client.app.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.featureserver.FeatureServiceClient;
import com.esri.rf.HttpException;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.multipart.UploadedFile;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;

public class FeatureServiceFeatureHandler implements RHandler {

	@Override
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		// Both ids must be numeric; Long.parseLong throws on any other token text before any
		// dispatch happens.
		long layerId = Long.parseLong(rreq.getNamedToken("layerId"));
		long featureId = Long.parseLong(rreq.getNamedToken("featureId"));

		// The first matching operation wins; an unmatched or absent operation falls through to the
		// feature view.
		if (rreq.isOperation("addAttachment")) {
			addAttachment(rreq, serviceName, layerId, featureId);
		} else if (rreq.isOperation("updateAttachment")) {
			updateAttachment(rreq, serviceName, layerId, featureId);
		} else if (rreq.isOperation("deleteAttachments")) {
			deleteAttachments(rreq, serviceName, layerId, featureId);
		} else {
			feature(rreq, serviceName, layerId, featureId);
		}
	}

	private void deleteAttachments(RRequest rreq, String serviceName, final long layerId, final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In deleteAttachments");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/deleteAttachments.jsp"), "Delete Attachments: (Feature ID" + featureId
				+ ")");
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		// The layer name is fetched from the service only for HTML output; other formats pass null
		// and skip the lookup.
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : null);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform delete attachments operation");
		cfg.executionErrorMessage("Error performing delete attachments operation");
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The feature path plus the operation name routes the request, for example
				// "layers/0/features/12" with deleteAttachments.
				return client.handleRequest("layers/" + layerId + "/features/" + featureId, "deleteAttachments", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", client, "deleteAttachmentsResponse", response.toResponseJson());
			}

		}.execute();
	}

	private void updateAttachment(RRequest rreq, String serviceName, final long layerId, final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In updateAttachment");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/updateAttachment.jsp"), "Update Attachment: (Feature ID" + featureId
				+ ")");
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : null);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform update attachment operation");
		cfg.executionErrorMessage("Error performing update attachment operation");
		new OperationTemplate(cfg) {
			@Override
			protected void paramsCheck(JSONObject params) {
				// The upload check runs only when an attachment param is present; params without
				// one pass unchecked.
				if (params.has("attachment", true)) {

					JSONObject uploadFileJson = (JSONObject) params.get("attachment");
					// The attachment param is the JSON form of an uploaded file, from which the
					// client file name and size are read.
					UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
					// The service name and the serviceType URL token are passed along with the
					// file name and size, so the limits can differ per service.
					if (!ClientAppUtil.shouldAllowUpload(uploadedFile.getClientFileName(), uploadedFile.getFileSize(), serviceName,
							rreq.getNamedToken("serviceType"))) {

						RUtil.logger().log(Level.WARNING, "Error in uploading attachment file, File size or type not supported for this service");
						// A refused upload ends the request with status 403 and code 52, with the
						// same message that was logged.
						throw new HttpException(403, 52,
								"Error in uploading attachment file, File size or type not supported for this service");
					}
				}
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// Same feature path as the add and delete operations; only the operation name
				// differs.
				return client.handleRequest("layers/" + layerId + "/features/" + featureId, "updateAttachment", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", client, "updateAttachmentResponse", response.toResponseJson());
			}

		}.execute();
	}

	private void addAttachment(RRequest rreq, String serviceName, final long layerId, final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In addAttachment");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/featureserver/addAttachment.jsp"), "Add Attachment: (Feature ID" + featureId + ")");
		final FeatureServiceClient client = new FeatureServiceClient(serviceName);
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? client.getLayerName(layerId) : null);
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.paramsErrorMessage("Unable to perform add attachment operation");
		cfg.executionErrorMessage("Error performing add attachment operation");
		new OperationTemplate(cfg) {

			@Override
			protected void paramsCheck(JSONObject params) {
				// Same upload check as in updateAttachment: only a present attachment is
				// inspected.
				if (params.has("attachment", true)) {

					JSONObject uploadFileJson = (JSONObject) params.get("attachment");
					UploadedFile uploadedFile = UploadedFile.fromJson(uploadFileJson);
					if (!ClientAppUtil.shouldAllowUpload(uploadedFile.getClientFileName(), uploadedFile.getFileSize(), serviceName,
							rreq.getNamedToken("serviceType"))) {

						RUtil.logger().log(Level.WARNING, "Error in uploading attachment file, File size or type not supported for this service");
						// The rejection mirrors updateAttachment: a 403 with code 52.
						throw new HttpException(403, 52,
								"Error in uploading attachment file, File size or type not supported for this service");
					}
				}
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				return client.handleRequest("layers/" + layerId + "/features/" + featureId, "addAttachment", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// The add response is exposed as addAttachmentResponse, beside the client used to
				// fetch it.
				return RUtil.toMap("featureServiceClient", client, "addAttachmentResponse", response.toResponseJson());
			}

		}.execute();
	}

	private void feature(RRequest rreq, String serviceName, final long layerId, final long featureId) throws IOException, ServletException {
		RUtil.logger().finest("In feature");
		final FeatureServiceClient fsclient = new FeatureServiceClient(serviceName);
		// set the layer name as the breadcrumb label
		ClientAppUtil.setLayerBreadcrumbName(rreq, rreq.isFormatIn(RFormat.HTML) ? fsclient.getLayerName(layerId) : null);

		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fsfeature.jsp"), "Feature (ID: " + featureId + ")");
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// Any execution failure is reported as the feature not being found, such as "Feature (ID:
		// 12) not found".
		cfg.executionErrorMessage("Feature (ID: " + featureId + ") not found");
		// Like the attachments listing, a plain feature URL with no query string is accepted.
		cfg.emptyQueryStringAllowed(true);
		cfg.gatherParams(true);
		new OperationTemplate(cfg) {

			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// The empty operation name requests the feature resource itself rather than an
				// operation on it.
				return fsclient.handleRequest("layers/" + layerId + "/features/" + featureId, "", params, ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("featureServiceClient", fsclient, "featureResponse", response.toResponseJson());
			}

		}.execute();
	}

}
