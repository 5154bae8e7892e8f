/*
 * Serves the knowledge-graph admin pages for a service's data model and named types, plus a POST
 * that updates their admin properties. Page requests all go through executeNoOpResourceTemplate,
 * which renders a chosen JSP with no resource JSON. The update path splits serviceName into folder
 * and service and builds a RestKnowledgeAdminServicesResource for the folder from the request's
 * portal user info. It then runs an OperationTemplate that sends the posted "update" object to the
 * data-model update, or to the named-type update when a NamedType token is present. Checked
 * failures during setup are rethrown as HttpException carrying their localized message.
 */
package com.esri.arcgis.rest.handler.root.admin.knowledgeserver;

import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.util.Utils;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.admin.AdminUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.service.kgs.KGSConnectionInfo;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/**
 * Knowledge server data model handler
 *
 */
public final class AdminDataModelHandler implements RHandler
{
	/**
	 * Routes "update" to the admin property update. For any other request, a NamedType token gives
	 * the named type, else the currentResource token picks the resource. If neither is present or
	 * recognised, nothing is written.
	 */
	@Override
	public void service(RRequest rreq) throws IOException, ServletException
	{
        // Runs before any token is read and on every path, including the page views.
        ClientAppUtil.verifyAndAddOwnerRole(rreq);
        final String serviceName = rreq.getNamedToken("serviceName");
        final String currentResource = rreq.getNamedToken("currentResource");
        // The token name is capitalised as "NamedType"; updateAdminProperties reads the same token
        // again.
        final String namedType = rreq.getNamedToken("NamedType");

        if (rreq.isOperation("update"))
        {	
        	updateAdminProperties(rreq, serviceName);         
        }  
        else 
        {         
            // A NamedType token takes precedence, and currentResource is then ignored.
            if (null != namedType) 
            {
                namedType(rreq, serviceName);
            }
            else if (null != currentResource) 
            {
            	// The null check above keeps the string switch from throwing on a missing token;
            	// values other than the three cases fall through with no default, so no response
            	// is written.
            	switch (currentResource)
            	{
            		case "dataModel":
            			adminDataModel(rreq, serviceName);
            			break;
            		case "edit":
            			editDataModel(rreq, serviceName);
            			break;
            		// Gives the same page as a NamedType token.
            		case "namedTypes":
            			namedType(rreq, serviceName);
                		break;
            	}
            }
		}
        
     }
	
		/**
		 * Expects serviceName in the form folder/service. For example, "Hosted/Graph" gives folder
		 * "Hosted" and service "Graph". A name without '/' is a service in the root folder.
		 */
		private void updateAdminProperties(final RRequest rreq, final String serviceName) 
		{
			try {
				// Index 0 picks the folder-level admin resource, and index 1 is passed as the
				// service name to the update calls.
				String[] folderAndServiceName = RUtil.splitServiceName(serviceName);
				final String namedType = rreq.getNamedToken("NamedType");
				// A null or empty token selects the data-model update; the page title then reads
				// "Data Model" rather than a type name.
				final boolean isDataModelUpdate = Utils.isNullOrEmpty(namedType);
				final String htmlLabel = isDataModelUpdate ? "Data Model" : namedType;
				final RView view = AdminUtil.newAdminView(ClientAppUtil.clientFilePath("/knowledgeserver/admin/postJson.jsp"),
						"Update Admin Properties : " + htmlLabel);
				// Called before the portal user info is created from the request's AGS input.
				ClientAppUtil.setPortalUserPrivileges(rreq);
				PortalUserInfo userInfo = KGSConnectionInfo.createPortalUserInfo(ClientAppUtil.createAGSInput(rreq));
				RestKnowledgeAdminServicesResource asr = new RestKnowledgeAdminServicesResource(userInfo,
						folderAndServiceName[0]);
				final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
				cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
				// Both update helpers share this config; each sets its own error messages before
				// executing it.
				cfg.postOnly(true);
				if (isDataModelUpdate) {
					updateDataModelAdminProperties(asr, cfg, folderAndServiceName[1]);
				} else {
					updateNamedTypeAdminProperties(asr, cfg, namedType, folderAndServiceName[1]);
				}
			} catch (KnowledgeServiceException | ServletException | IOException | AdminClientException e) {
				// Only the localized message is kept; the original exception is not attached as a
				// cause.
				throw new HttpException(e.getLocalizedMessage());
			} 
		}
		

		private void adminDataModel(final RRequest rreq, final String serviceName) throws IOException, ServletException {
			final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/dataModel.jsp"),
					"Data Model (" + serviceName + ")");
			executeNoOpResourceTemplate(rreq, view);
		}

		private void editDataModel(final RRequest rreq, final String serviceName) throws IOException, ServletException {
			final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/editDataModel.jsp"),
					"Edit Data Model : (" + serviceName + ")");
			executeNoOpResourceTemplate(rreq, view);
		}

		private void namedType(final RRequest rreq, final String serviceName) throws IOException, ServletException {
			final RView view = AdminUtil.newAdminView(RView.appFilePath("/admin/kgs/namedType.jsp"),
					"Named Types : (" + serviceName + ")");
			executeNoOpResourceTemplate(rreq, view);
		}

		/**
		 * Shared by the three page methods; no formats are configured here, so whatever the
		 * template allows by default applies.
		 */
		private void executeNoOpResourceTemplate(final RRequest rreq, final RView view)
				throws ServletException, IOException {
			final StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
			new StaticResourceTemplate(cfg) {
				protected JSONObject doResource() {
					return (null);
				}

				protected Map<String, Object> requestAttributes(JSONObject response) {
					return (null);
				}
			}.execute();
		}
		
        /**
         * serviceName here is the service part left after splitting the token, not the full
         * folder/service string.
         */
        private void updateDataModelAdminProperties(final RestKnowledgeAdminServicesResource asr,
                final OperationTemplate.Config cfg, final String serviceName) throws ServletException, IOException {
            cfg.paramsErrorMessage("Unable to perform admin update operation on data model");
            cfg.executionErrorMessage("Error performing admin update operation on data model");
            new OperationTemplate(cfg) {
                protected AGSResponse doOperation(JSONObject params) {
                    try {
                        // optJSONObject yields null when "update" is missing or not an object, and
                        // that null is passed to the update call unchecked.
                        JSONObject updatedProps = params.optJSONObject("update");
                        JSONObject response = asr.updateDataModelAdminProperties("PORTAL_TID", serviceName,
                                updatedProps);
                        // The resource's JSON reply is serialised to UTF-8 bytes to build the
                        // AGSResponse the template expects.
                        return AGSResponse.newInstance(response.toString().getBytes(StandardCharsets.UTF_8), null);
                    } catch (Exception e) {
                        RUtil.logger().finest("failed to update data model admin properties.");
                        // Any exception, including one from a null reply, is logged at finest
                        // level without detail and rethrown with its localized message.
                        throw new HttpException(e.getLocalizedMessage());
                    }
                }

                protected Map<String, Object> requestAttributes(AGSResponse response) {
                    // Attributes read by postJson.jsp: the fixed operation label "update" and the
                    // reply as JSON.
                    return (RUtil.toMap("operation", "update", "json", response.toResponseJson()));
                }
            }.execute();
        }
        
          /**
           * Same flow as the data-model update, but the named type is passed to the resource and
           * appears in the error and log messages.
           */
          private void updateNamedTypeAdminProperties(final RestKnowledgeAdminServicesResource asr,
               final OperationTemplate.Config cfg, final String namedType, final String serviceName) throws ServletException, IOException {
           cfg.paramsErrorMessage("Unable to perform admin update operation on " + namedType + " Entity/Relationship type");
           cfg.executionErrorMessage("Error performing admin update operation on " + namedType + " Entity/Relationship type");
           new OperationTemplate(cfg) {
               protected AGSResponse doOperation(JSONObject params) {
                   try {
                       JSONObject updatedProps = params.optJSONObject("update");
                       JSONObject response = asr.updateNamedTypeAdminProperties("PORTAL_TID", serviceName, namedType,
                               updatedProps);
                       return AGSResponse.newInstance(response.toString().getBytes(StandardCharsets.UTF_8), null);
                   } catch (Exception e) {
                       RUtil.logger().finest("failed to update " + namedType + " Entity/Relationship type properties.");
                       throw new HttpException(e.getLocalizedMessage());
                   }
               }

               protected Map<String, Object> requestAttributes(AGSResponse response) {
                   return (RUtil.toMap("operation", "update", "json", response.toResponseJson()));
               }
           }.execute();
       }

	
}
