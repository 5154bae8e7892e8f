/*
 * Handles REST requests for a knowledge service's replicas resource: service checks the owner
 * role, then picks one of six private methods by operation name and by whether a replica ID token
 * is present. Each method builds a KnowledgeServiceClient for the named service, a JSP view and an
 * OperationTemplate config, then runs an anonymous OperationTemplate whose doOperation forwards
 * the parameters to the client under the replicas path. The create, unregister, trimChangeLog and
 * synchronize operations are POST-only. Listing replicas and reading one replica's definition
 * allow an empty query string and, for HTML, decode the protobuf reply into an HTML fragment
 * before the template renders. Every handleResponse override sets cache-control headers before
 * delegating.
 */
package com.esri.arcgis.rest.handler.knowledgeserver;

import com.esri.arcgis.discovery.util.Utils;
import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.arcgis.protobuf.graph.ReplicaDefinitionResponseOuterClass;
import com.esri.arcgis.protobuf.graph.ReplicasResponseOuterClass;
import com.esri.arcgis.protobuf.graph.SyncTypes;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.graph.types.IGraphValue;
import com.esri.kgs.proto.decode.GraphValuePBFDecoder;
import com.esri.kgs.proto.decode.QueryPBFDecoder;
import com.esri.kgs.proto.exception.ProtobufException;
import com.esri.kgs.util.StringUtils;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
 * Handles the '/replicas' REST resource for the Knowledge Service.
 */
public class ReplicasHandler implements RHandler {
	/**
	 * Prefix for JSP view paths; each operation appends its own page, e.g.
	 * "/knowledgeserver/replicas/create.jsp".
	 */
	private static final String BASE_DIRECTORY = "/knowledgeserver/replicas";
	/**
	 * Resource path sent to the client; the trailing slash lets a replica ID be appended, e.g.
	 * "/replicas/" + id for synchronize and the definition read.
	 */
	private static final String REPLICAS_RESOURCE_PATH = "/replicas/";
	private static final String INVALID_OPERATION = "Invalid operation: ";

	/**
	 * MessageFormat templates where {0} becomes the operation name, e.g. "Unable to perform create
	 * operation"; one is used for the config's parameter errors and the other for its execution
	 * errors.
	 */
	private static final String PARAMS_ERROR_MSG = "Unable to perform {0} operation";
	private static final String EXECUTION_ERROR_MSG = "Error performing {0} operation";

	/**
	 * Holder class, so the pattern is compiled only when a replica ID is first validated, by the
	 * JVM's lazy class initialisation.
	 */
	private static class LazyUUID {
		/**
		 * Accepts 32 hex digits in 8-4-4-4-12 groups, each hyphen optional and each brace
		 * optional, matched case-insensitively; a value with hyphens and braces and a value of 32
		 * bare hex digits both match.
		 */
		private static final String UUID_PATTERN = "^\\{?[0-9a-f]{8}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{4}-?[0-9a-f]{12}}?$";
		private static final Pattern PATTERN
				= Pattern.compile(UUID_PATTERN, Pattern.CASE_INSENSITIVE);
	}

	/**
	 * service the '/replicas' resource
	 */
	public void service(RRequest rreq) throws IOException, ServletException {

		String serviceName = rreq.getNamedToken("serviceName");

		String replicaID = rreq.getNamedToken("replicaId");

		// Runs before any branch is chosen, so it applies to the listing and to the
		// invalid-operation path as well.
		ClientAppUtil.verifyAndAddOwnerRole(rreq);

		// Named operations are tested first, so create, unregister and trimChangeLog are chosen
		// even when a replica ID token is present; only after them does a replica ID lead to the
		// per-replica branch.
		if (rreq.isOperation("create")) {
			createReplica(rreq, serviceName);
		} else if (rreq.isOperation("unregister")) {
			unregisterReplica(rreq, serviceName);
		} else if (rreq.isOperation("trimChangeLog")) {
			trimChangeLog(rreq, serviceName);
		} else if (null != replicaID) {
			serviceReplicaIdOperations(rreq, serviceName, replicaID);
		} else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
			replicasResource(rreq, serviceName);
		} else {
			// The message is recorded on the request before the invalid-URL error is raised, so
			// the reported error names the rejected operation.
			rreq.addErrorMessage(INVALID_OPERATION + rreq.getNamedToken(RRequest.OPERATION_TOKEN));
			rreq.throwInvalidUrlHE(true);
		}
	}

	/**
	 * Handles URLs addressed to a single replica: the ID is checked against the UUID pattern, then
	 * synchronize runs, or the replica's definition is read when no operation is given.
	 */
	private void serviceReplicaIdOperations(RRequest rreq, String serviceName, String replicaID)
			throws ServletException, IOException {

		// verify replicaID is a UUID
		if (!LazyUUID.PATTERN.matcher(replicaID).matches()) {
			// For example, an ID of "abc" fails the pattern and is reported with its raw text.
			rreq.addErrorMessage("Invalid replica ID: " + replicaID);
			rreq.throwInvalidUrlHE(true);
		}

		if (rreq.isOperation("synchronize")) {
			synchronizeReplica(rreq, serviceName, replicaID);
		} else if (Utils.isNullOrEmpty(rreq.getNamedToken(RRequest.OPERATION_TOKEN))) {
			replicaDefinition(rreq, serviceName, replicaID);
		} else {
			rreq.addErrorMessage(INVALID_OPERATION + rreq.getNamedToken(RRequest.OPERATION_TOKEN));
			rreq.throwInvalidUrlHE(true);
		}
	}

	/**
	 * Sends a create request to the service; the form-encoded parameters are sanitized first, and
	 * the client and response JSON are exposed to the create page.
	 */
	private void createReplica(final RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Replicas Create");

		final String createStr = "create";

		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/create.jsp"),
				"Create Replica : (" + serviceName + ")");

		// Accepts only PBF and HTML formats and only POST requests; error texts are filled in with
		// "create".
		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.PBF, RFormat.HTML)
				.postOnly(true)
				.paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, createStr))
				.executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, createStr));

		new OperationTemplate(cfg) {
			// Written in postGatherParams and read in doOperation, which ignores its own params
			// argument, so the gather hook must run before doOperation.
			private JSONObject sanitizedParams;

			@Override
			protected void postGatherParams(JSONObject params) {
				// Only a form-encoded body goes through JSONParamUtils; a missing header or any
				// other content type passes the gathered parameters on unchanged. The match is on
				// the whole header value, ignoring case.
				String contentType = RUtil.getHeaderIgnoreCase("Content-Type", rreq.getRequest());
				if (null != contentType && contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					sanitizedParams = JSONParamUtils.sanitizeCreateReplicaRequest(params);
				} else {
					sanitizedParams = params;
				}
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				// The requested format's name goes into the client input, so the service replies
				// in the format the caller asked for.
				return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, createStr, sanitizedParams,
						ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// Attributes for the JSP: the client and the response converted to JSON under
				// "createReplicaResponse".
				return RUtil.toMap("knowledgeServiceClient", ksClient, "createReplicaResponse",
						response.toResponseJson());
			}

			@Override
			protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
				super.handleHtmlResponse(response);
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				// Cache headers are set before the superclass writes the response.
				ReplicasHandler.this.setCacheControl(ksClient, rreq);
				super.handleResponse(response);
			}

		}.execute();
	}

	/**
	 * Follows the same steps as createReplica, but sanitizes form-encoded input with the
	 * unregister-specific JSONParamUtils method and views the result on the unregister page.
	 */
	private void unregisterReplica(final RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Replicas Unregister");

		final String unregisterStr = "unregister";

		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/unregister.jsp"),
				"Unregister Replica : (" + serviceName + ")");

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.PBF, RFormat.HTML)
				.postOnly(true)
				.paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, unregisterStr))
				.executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, unregisterStr));

		new OperationTemplate(cfg) {
			private JSONObject sanitizedParams;

			@Override
			protected void postGatherParams(JSONObject params) {
				String contentType = RUtil.getHeaderIgnoreCase("Content-Type", rreq.getRequest());
				if (null != contentType && contentType.equalsIgnoreCase("application/x-www-form-urlencoded")) {
					sanitizedParams = JSONParamUtils.sanitizeUnregisterReplicaRequest(params);
				} else {
					sanitizedParams = params;
				}
			}

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, unregisterStr, sanitizedParams,
						ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksClient, "unregisterReplicaResponse",
						response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ReplicasHandler.this.setCacheControl(ksClient, rreq);
				super.handleResponse(response);
			}

		}.execute();
	}

	/**
	 * Trims the change log; unlike create and unregister, parameters go to the client without
	 * sanitizing, and the client input is built without a format name.
	 */
	private void trimChangeLog(final RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Replicas Trim Change Log");

		final String trimChangeLogStr = "trimChangeLog";

		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/trimChangeLog.jsp"),
				"Trim Change Log : (" + serviceName + ")");

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.PBF, RFormat.HTML)
				.postOnly(true)
				.paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, trimChangeLogStr))
				.executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, trimChangeLogStr));

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {

				return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, trimChangeLogStr, params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksClient, "trimChangeLogResponse",
						response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ReplicasHandler.this.setCacheControl(ksClient, rreq);
				super.handleResponse(response);
			}

		}.execute();
	}


	/**
	 * Synchronizes one replica; the replica ID, already checked against the UUID pattern, is
	 * appended to the resource path, so the request goes to "/replicas/" followed by that ID.
	 */
	private void synchronizeReplica(final RRequest rreq, String serviceName, String replicaID)
			throws IOException, ServletException {
		RUtil.logger().finest("In KGS Replicas Synchronize");

		final String synchronizeStr = "synchronize";

		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/synchronize.jsp"),
				"Synchronize Replica : (" + serviceName + ")");

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.PBF, RFormat.HTML)
				.postOnly(true)
				.paramsErrorMessage(MessageFormat.format(PARAMS_ERROR_MSG, synchronizeStr))
				.executionErrorMessage(MessageFormat.format(EXECUTION_ERROR_MSG, synchronizeStr));

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {

				return ksClient.handleRequest(REPLICAS_RESOURCE_PATH + replicaID, synchronizeStr, params,
						ClientAppUtil.createAGSInput(rreq));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksClient, "trimChangeLogResponse",
						response.toResponseJson());
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ReplicasHandler.this.setCacheControl(ksClient, rreq);
				super.handleResponse(response);
			}

		}.execute();
	}

	/**
	 * Reads one replica's definition; no postOnly, and an empty query string is allowed, so a bare
	 * URL to the replica works.
	 */
	private void replicaDefinition(final RRequest rreq, String serviceName, String replicaID)
			throws IOException, ServletException {
		RUtil.logger().finest("In KGS Replicas Definition");

		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);
		
		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/replicaDefinition.jsp"),
				"Replica Definition : (" + serviceName + ")");

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.PBF, RFormat.HTML)
				.emptyQueryStringAllowed(true);
				
		new OperationTemplate(cfg) {
			// HTML fragment built in handleResponse; it stays null for PBF, so requestAttributes
			// then passes null.
			private String htmlResponse;

			@Override
			protected AGSResponse doOperation(JSONObject params) {

				// An empty operation name asks the service for the replica resource itself, not an
				// operation on it.
				return ksClient.handleRequest(REPLICAS_RESOURCE_PATH + replicaID, "", params,
						ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksClient, "replicaDefinitionResponse", htmlResponse);
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ReplicasHandler.this.setCacheControl(ksClient, rreq);
				
				// Only HTML requests are decoded here; PBF bytes go to the superclass untouched.
				if (rreq.getFormat() == RFormat.HTML) {
					htmlResponse = createReplicaDefinitionHtml(response.getResponse());
				}

				super.handleResponse(response);
			}

			// Parses the bytes as a ReplicaDefinitionResponse and returns either an error
			// paragraph or nested definition lists holding the replica fields, an entity types
			// table and a relationship types table. Any exception, including a parse failure,
			// becomes a "Rendering Error" paragraph, so the method itself does not throw.
			private String createReplicaDefinitionHtml(byte[] response) {
				try {
					ReplicaDefinitionResponseOuterClass.ReplicaDefinitionResponse replicaDefnResponse = ReplicaDefinitionResponseOuterClass.ReplicaDefinitionResponse.parseFrom(response);

					if (replicaDefnResponse.hasError()) {
						// The service's error text is HTML-encoded before it is wrapped in the
						// error paragraph.
						String errorMessage = "<p class=\"error\">"
								+ RUtil.encodeHtml(new String(replicaDefnResponse.getError().getErrorMessage().getBytes(), StandardCharsets.UTF_8))
								+ "</p>";

						return errorMessage;
					} else {
						com.esri.arcgis.protobuf.graph.ReplicaDefinitionResponseOuterClass.ReplicaDefinition replicaDefinition = replicaDefnResponse.getReplicaDefinition();

						String replicaID = StringUtils.convertByteStringToUUID(replicaDefinition.getReplicaId()).toString();

						// Opens the outer dl.parent, its dd and the inner dl.replicaDefinition;
						// these three are closed, in reverse order, by the final return.
						StringBuilder html = new StringBuilder("<dl class=\"parent\"><dd>")
								.append("<dl class=\"replicaDefinition\">")
								.append("<dt>Replica Name</dt>")
								.append("<dd>")
								.append(RUtil.encodeHtml(replicaDefinition.getReplicaName()))
								.append("</dd>")
								.append("<dt>Replica Id</dt>")
								.append("<dd>")
								.append(replicaID)
								.append("</dd>")
								.append("<dt>Replica Owner</dt>")
								.append("<dd>")
								.append(RUtil.encodeHtml(replicaDefinition.getReplicaOwner()))
								.append("</dd>")
								.append("<dt>Creation Date (UTC)</dt>")
								.append("<dd>")
								.append(ReplicasHandler.this.formatDateTime(replicaDefinition.getCreationDate()))
								.append("</dd>")
								.append("<dt>Last Sync Date (UTC)</dt>")
								.append("<dd>")
								.append(ReplicasHandler.this.formatDateTime(replicaDefinition.getLastSyncDate()))
								.append("</dd>")
								.append("<dt>Sync Direction</dt>")
								.append("<dd>")
								.append(replicaDefinition.getSyncDirection())
								.append("</dd>");
						
						// The static definition's entity and relationship lists drive the two
						// tables below.
						SyncTypes.StaticDefinition staticDefinition = replicaDefinition.getReplicaFilters().getStaticDefinition();

						// One decoder, built from the filter's input transform and input spatial
						// reference WKID, is shared by every row to turn parameter values into
						// graph values.
						GraphValuePBFDecoder gvDecoder
								= new GraphValuePBFDecoder(QueryPBFDecoder.decodePBFTransform(replicaDefinition.getReplicaFilters().getInputTransform()),
										SpatialReference.create(replicaDefinition.getReplicaFilters().getInSr().getWkid()),
										replicaDefinition.getReplicaFilters().getInSr().getWkid());

						// Entity Types
						html.append("<dt>Entity Types</dt>")
								.append("<dd>")
								.append("<table class=\"types\">")
								.append("<tr>")
								.append("<th>Type Name</th>")
								.append("<th>openCypher Where Clause</th>")
								.append("<th>Parameters</th>")
								.append("<th>Provenance Options</th>")
								.append("<th>Document Options</th>")
								.append("</tr>");

						// buildEntityType writes a whole row, including its own tr tags and a
						// fifth Document Options cell.
						for (SyncTypes.EntityTypeReplicaDefinition entType : staticDefinition.getEntityTypesList()) {
							buildEntityType(html, entType, gvDecoder);
						}

						html.append("</table>")
								.append("</dd>"); // Entity Types

						// Relationship Types
						html.append("<dt>Relationship Types</dt>")
								.append("<dd>")
								.append("<table class=\"types\">")
								.append("<tr>")
								.append("<th>Type Name</th>")
								.append("<th>openCypher Where Clause</th>")
								.append("<th>Parameters</th>")
								.append("<th>Provenance Options</th>")
								.append("</tr>");

						// Relationship rows have four cells, matching this table's four headers,
						// so the tr tags are added here around the shared named-type cells.
						for (SyncTypes.RelationshipTypeReplicaDefinition relType : staticDefinition.getRelationshipTypesList()) {
							html.append("<tr>")
									.append(buildNamedTypeTableRow(relType.getRelationshipTypeReplicaDefinition(), gvDecoder))
									.append("</tr>");
						}

						return html.append("</table>")
								.append("</dd>")
								.append("</dl>") // replicaDefinition
								.append("</dd>")
								.append("</dl>") // parent
								.toString();
					}

				} catch (Exception e) {
					// String.valueOf turns a null exception message into "null", so encodeHtml
					// always gets a string.
					String errorMessage = "<p class=\"error\">"
							+ "Rendering Error:\n" + RUtil.encodeHtml(String.valueOf(e.getMessage()))
							+ "</p>";

					return errorMessage;

				}
			}



			// Appends one full entity row: the four named-type cells, then a Document Options cell
			// with a nested list. A ProtobufException from decoding passes up to the catch in
			// createReplicaDefinitionHtml, which replaces the whole page.
			private void buildEntityType(StringBuilder html, SyncTypes.EntityTypeReplicaDefinition entType,
					GraphValuePBFDecoder gvDecoder) throws ProtobufException {

				html.append("<tr>")
						.append(buildNamedTypeTableRow(entType.getEntityTypeReplicaDefinition(), gvDecoder));

				SyncTypes.DocumentOptions documentOptions = entType.getDocumentOptions();
				html.append("<td>")
						.append("<ul>");

				// Without connected documents the cell holds an empty list. With everything set,
				// the items are Include Connected Documents, Provenance Options, then Include
				// Provenance and Include Source Documents, each nested one level deeper.
				if (documentOptions.hasIncludeConnectedDocuments()) {
					html.append("<li>")
							.append("Include Connected Documents")
							.append("</li>");

					SyncTypes.IncludeConnectedDocuments includeDocuments = documentOptions.getIncludeConnectedDocuments();

					if (includeDocuments.hasProvenanceOptions()) {
						html.append("<li>")
								.append("Provenance Options")
								.append("</li>");

						SyncTypes.ProvenanceOptions provenanceOptions = includeDocuments.getProvenanceOptions();

						if (provenanceOptions.hasIncludeProvenance()) {
							html.append("<ul>")
									.append("<li>")
									.append("Include Provenance")
									.append("</li>");

							SyncTypes.IncludeProvenance includeProvenance = provenanceOptions.getIncludeProvenance();

							// A plain boolean, not a presence check, so a false or unset flag both
							// omit the item.
							if (includeProvenance.getIncludeSourceDocuments()) {
								html.append("<ul>")
										.append("<li>")
										.append("Include Source Documents")
										.append("</li>")
										.append("</ul>"); // Include Source Documents
							}

							html.append("</ul>"); // Include Provenance
						}

					}
				}

				html.append("</ul>")
						.append("</td>") // Document Options
						.append("</tr>");
			}

			// Returns four td cells without tr tags: the encoded type name, the encoded where
			// clause, a parameter list and a provenance list, so callers choose how to wrap the
			// row.
			private String buildNamedTypeTableRow(SyncTypes.NamedTypeReplicaDefinition namedTypeReplicaDef, GraphValuePBFDecoder gvDecoder)
					throws ProtobufException {
				StringBuilder rowBuilder = new StringBuilder()
						.append("<td>").append(RUtil.encodeHtml(namedTypeReplicaDef.getTypeName())).append("</td>")
						.append("<td>").append(RUtil.encodeHtml(namedTypeReplicaDef.getOpenCypherWhereClause())).append("</td>");

				// add Parameters column
				rowBuilder.append("<td>")
						.append("<dl class=\"parameters\">");

				// Each parameter sits in its own try, so a value that fails to decode shows as an
				// Error entry while the other parameters still render.
				for (Map.Entry<String, EsriGraphTypes.AnyValue> entry : namedTypeReplicaDef.getParametersMap().entrySet()) {
					StringBuilder parameterBuilder = new StringBuilder();

					try {
						parameterBuilder.append("<dt>")
								.append(RUtil.encodeHtml(entry.getKey()))
								.append("</dt>")
								.append("<dd>")
								.append(prettifyParameter(gvDecoder.decodeAnyValue(entry.getValue())))
								.append("</dd>");
					} catch (Exception e) {
						// Clears whatever was half-appended before the failure, so no unclosed dt
						// or dd reaches the row.
						parameterBuilder.delete(0, parameterBuilder.length());
						parameterBuilder
								.append("<dt>")
								.append("Error")
								.append("</dt>")
								.append("<dd>")
								.append("<p class=\"error\">")
								.append(RUtil.encodeHtml(String.valueOf(e.getMessage())))
								.append("</p>")
								.append("</dd>");
					}

					rowBuilder.append(parameterBuilder);
				}

				rowBuilder.append("</dl>") // parameters
						.append("</td>"); // /Parameters column

				rowBuilder.append("<td>").append("<ul>");

				// Same provenance layout as the entity Document Options cell, without the
				// Provenance Options heading.
				SyncTypes.ProvenanceOptions provenanceOptions = namedTypeReplicaDef.getProvenanceOptions();
				if (provenanceOptions.hasIncludeProvenance()) {
					rowBuilder.append("<li>")
							.append("Include Provenance")
							.append("</li>");

					if (provenanceOptions.getIncludeProvenance().getIncludeSourceDocuments()) {
						rowBuilder.append("<ul>")
								.append("<li>")
								.append("Include Source Documents")
								.append("</li>")
								.append("</ul>"); // Include Source Documents
					}
				}

				rowBuilder
						.append("</ul>")
						.append("</td>"); // /Provenance Options

				return rowBuilder.toString();
			}

			// Truncates the value's string form to at most 300 characters before HTML-encoding it:
			// a 450-character value keeps its first 297 characters plus "...", which is 300.
			// Encoding afterwards may make it longer, but no escape sequence is cut.
			private String prettifyParameter(IGraphValue param) {
				String paramStr = param.toString();
				if (paramStr.length() > 300) {
					paramStr = paramStr.substring(0, 297) + "...";
				}

				return RUtil.encodeHtml(paramStr);
			}
		}.execute();
	}

	/**
	 * Lists the service's replicas; like replicaDefinition it allows an empty query string and
	 * builds HTML only when that format is requested.
	 */
	private void replicasResource(final RRequest rreq, String serviceName) throws IOException, ServletException {
		RUtil.logger().finest("In KGS Replicas");

		final KnowledgeServiceClient ksClient = new KnowledgeServiceClient(serviceName);

		final RView view = RView.newInstance(ClientAppUtil.clientFilePath(BASE_DIRECTORY + "/replicas.jsp"),
				"Replicas : (" + serviceName + ")");

		final OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view)
				.supportedFormats(RFormat.PBF, RFormat.HTML)
				.emptyQueryStringAllowed(true);

		new OperationTemplate(cfg) {
			private String htmlResponse;
			
			// Tags carrying the "replicas" class, used for every body row of the listing table.
			private final String TD_OPEN = "<td class=\"replicas\">";
			private final String TD_CLOSE = "</td>";
			private final String TR_OPEN = "<tr class=\"replicas\">";
			private final String TR_CLOSE = "</tr>";
			
			@Override
			protected AGSResponse doOperation(JSONObject params) {

				// Empty operation name on the bare replicas path asks for the list itself.
				return ksClient.handleRequest(REPLICAS_RESOURCE_PATH, "", params,
						ClientAppUtil.createAGSInput(rreq, rreq.getFormat().getName()));
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				return RUtil.toMap("knowledgeServiceClient", ksClient, "replicasResponse", htmlResponse);
			}

			@Override
			protected void handleResponse(AGSResponse response) throws ServletException, IOException {
				ReplicasHandler.this.setCacheControl(ksClient, rreq);
				
				if (rreq.getFormat() == RFormat.HTML) {
					// htmlResponse is set before the superclass runs, and requestAttributes reads
					// it from this instance.
					htmlResponse = createReplicasHtml(response.getResponse());
				} 
				
				super.handleResponse(response);
			}

			// Builds a three-column table of name, ID and last sync date; the ID cell links to the
			// replica's own URL from ClientUrlUtil. Unlike the definition page, a parse failure
			// returns the raw response bytes decoded as UTF-8 and HTML-encoded, not an error
			// paragraph.
			private String createReplicasHtml(byte[] response) {
				try {
					ReplicasResponseOuterClass.ReplicasResponse replicaResponse = ReplicasResponseOuterClass.ReplicasResponse.parseFrom(response);

					if (replicaResponse.hasError()) {
						String errorMessage = "<p class=\"error\">"
								+ RUtil.encodeHtml(new String(replicaResponse.getError().getErrorMessage().getBytes(), StandardCharsets.UTF_8))
								+ "</p>";

						return errorMessage;
					} else {
						StringBuilder htmlBuilder = new StringBuilder("<table class=\"replicas\">");
						
						// table header info:
						String[] headerInfo= {"Replica Name", "Replica ID", "Last Sync Date (UTC)"};
						
						// build row for table header info
						String thTag = "<th>";
						String closeThTag = "</th>";
						
						// Header row with the three column titles, in the same order as the body
						// cells.
						htmlBuilder.append("<thead>")
								.append("<tr class=\"replicas\">")
								.append(thTag)
								.append(headerInfo[0])
								.append(closeThTag)
								.append(thTag)
								.append(headerInfo[1])
								.append(closeThTag)
								.append(thTag)
								.append(headerInfo[2])
								.append(closeThTag)
								.append("</tr>")
								.append("</thead>");
						
						htmlBuilder.append("<tbody>");
						
						// loop through replicas & add info for each row
						for (ReplicasResponseOuterClass.ReplicaInfo replicaInfo : replicaResponse.getReplicasList()) {
							// The same ID text serves as the link target and the link label.
							String replicaID = StringUtils.convertByteStringToUUID(replicaInfo.getReplicaId()).toString();

							// add row for each replica
							htmlBuilder.append(TR_OPEN)
									.append(TD_OPEN)
									.append(RUtil.encodeHtml(replicaInfo.getReplicaName()))
									.append(TD_CLOSE)
									.append(TD_OPEN)
									.append(String.format("<a href='%s'>%s</a>", ClientUrlUtil.kgsReplicaId(rreq, replicaID), replicaID))
									.append(TD_CLOSE)
									.append(TD_OPEN)
									.append(ReplicasHandler.this.formatDateTime(replicaInfo.getLastSyncDate()))
									.append(TD_CLOSE)
									.append(TR_CLOSE);
						}

						return htmlBuilder
								.append("</tbody>")
								.append("</table>")
								.toString();
					}
				} catch (Exception e) {
					// If the response can't be parsed, return it as text.
					return RUtil.encodeHtml(new String(response, StandardCharsets.UTF_8));
				}
			}
		}.execute();
		
	}
	
	/**
	 * Shared by every operation's handleResponse so all of them apply the same cache-control
	 * headers.
	 */
	private void setCacheControl(KnowledgeServiceClient ksClient, RRequest rreq) {
		ClientAppUtil.setCacheControlHeaders(ksClient, rreq);
	}
	
	/**
	 * The pattern has no zone field; formatDateTime supplies UTC. DateTimeFormatter is immutable,
	 * so one instance can serve all requests.
	 */
	private final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Converts epoch milliseconds to a UTC wall-clock string and drops the milliseconds: 0 gives
	 * "1970-01-01 00:00:00", 86400000 gives "1970-01-02 00:00:00", and 1500 gives "1970-01-01
	 * 00:00:01".
	 */
	private String formatDateTime(long epochMillis) {
		// Convert epoch to a UTC date time (date and time)
		OffsetDateTime dateTime = Instant.ofEpochMilli(epochMillis)
				.atOffset(ZoneOffset.UTC);
		
		// Format the epoch DateTime to format yyyy-MM-dd HH:mm:ss
		return formatter.format(dateTime);
	}
}
