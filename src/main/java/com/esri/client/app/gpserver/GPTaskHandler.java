/*
 * Handles requests aimed at one task of a geoprocessing service, with the service and task names
 * taken from URL tokens. The task JSON is fetched once, an unknown task is rejected as an invalid
 * URL, and the JSON is stored as "taskInfo". The request is then dispatched by operation name to
 * execute, submitJob, or the plain task page. Each branch builds its own GPServiceClient from the
 * same absolute context URL and runs an anonymous template whose execute call drives the
 * overridden callbacks.
 */
package com.esri.client.app.gpserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.app.templates.OperationTemplate;
import com.esri.client.app.templates.StaticResourceTemplate;
import com.esri.client.app.util.ClientAppUtil;
import com.esri.client.app.util.ClientUrlUtil;
import com.esri.client.gpserver.GPServiceClient;
import com.esri.rf.RFormat;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.RView;
import com.esri.rf.util.RUtil;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;

public class GPTaskHandler implements RHandler {
	public void service(RRequest rreq) throws IOException, ServletException {
		String serviceName = rreq.getNamedToken("serviceName");
		String taskName = rreq.getNamedToken("taskName");

		String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
		GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);
        JSONObject task = client.getTask(taskName);
        // invalid task name
		rreq.throwInvalidUrlHE(task == null);
		// This is set before dispatch, so every branch, including the operation pages, has the
		// task JSON available under "taskInfo".
		rreq.set("taskInfo", task);
		if (rreq.isOperation("execute")) {
			execute(rreq, serviceName, taskName, task);
		} else if (rreq.isOperation("submitJob")) {
			submitJob(rreq, serviceName, taskName, task);
		} else {
			gptask(rreq, serviceName, taskName, task);
		}
	}

	/**
	 * Starts an asynchronous job on the task and allows HTML, JSON and KMZ output. An HTML answer
	 * is a redirect to the new job's URL rather than a rendered gpsubmit.jsp.
	 */
	private void submitJob(final RRequest rreq, final String serviceName, final String taskName, JSONObject task) throws IOException, ServletException {
		RUtil.logger().finest("In submitJob");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpsubmit.jsp"), "Submit Job (" + taskName + ")");
		String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
		final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ);
		cfg.paramsErrorMessage("Unable to perform submit job operation");
		cfg.executionErrorMessage("Error performing submit job operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// tasks/<taskName> url, operation, params, input
				AGSResponse response = client.handleRequest("tasks/" + taskName, "submitJob", params, ClientAppUtil.createAGSInput(rreq));
				// for KMZ, take the submitted jobId and return that job's resource instead
				if (rreq.getFormat() == RFormat.KMZ) {
					// For KMZ the submit reply itself is not returned. Its jobId selects a second
					// request, for example jobId "j1" on task "Buffer" targets
					// "tasks/Buffer/jobs/j1" with an empty operation and the same params.
					JSONObject job = response.toResponseJson();
					String jobId = job.getString("jobId");
					// Clearing the response first means an empty jobId makes doOperation return
					// null instead of the submit reply.
					response = null;
					if (! RUtil.isEmptyString(jobId)) {
						response = client.handleRequest("tasks/" + taskName + "/jobs/" + jobId, "", params, ClientAppUtil.createAGSInput(rreq));
					}
				}
				return response;
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// gpsubmit.jsp page doesn't need anything
				return null;
			}

			@Override
			protected void handleHtmlResponse(AGSResponse response) throws ServletException, IOException {
				JSONObject job = response.toResponseJson();
				String jobId = job.getString("jobId");
				// The redirect target is built only from the jobId in the submit reply, so the
				// HTML path depends on that key being present.
				rreq.redirect(ClientUrlUtil.job(rreq, jobId));
			}
		}.execute();
	}

	/**
	 * Runs the task synchronously through the "execute" operation. Unlike submitJob, it also
	 * allows AMF output and renders gpexecute.jsp with the execution result.
	 */
	private void execute(final RRequest rreq, final String serviceName, final String taskName, JSONObject task) throws IOException, ServletException {
		RUtil.logger().finest("In execute");
		RView view = RView.newInstance(ClientAppUtil.clientFilePath("/gpserver/gpexecute.jsp"), "Execute Task (" + taskName + ")");
		String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
		final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);

		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON, RFormat.KMZ, RFormat.AMF);
		cfg.paramsErrorMessage("Unable to perform execute operation");
		cfg.executionErrorMessage("Error performing execute operation");

		new OperationTemplate(cfg) {
			@Override
			protected AGSResponse doOperation(JSONObject params) {
				// tasks/<taskName> url, operation, params, input
				AGSResponse response = client.handleRequest("tasks/" + taskName, "execute", params, ClientAppUtil.createAGSInput(rreq));
				return response;
			}

			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response) {
				// gpexecute.jsp page uses these attributes
				return RUtil.toMap(new Object[]{"gpServiceClient", client, "executeResponse", response.toResponseJson()});
			}
		}.execute();
	}

	/**
	 * Shows the task description. The task JSON already fetched in service is passed in and
	 * returned as is, so doResource makes no further call to the service.
	 */
	private void gptask(RRequest rreq, final String serviceName, final String taskName, final JSONObject task) throws IOException, ServletException {
		RUtil.logger().finest("In gptask");
		// html page fetches its data from the default JSON url
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/gpserver/gptask.jsp"), "Task: " + taskName);
		String requestContextUrl = RUtil.absoluteBaseUrl(rreq) + ClientUrlUtil.baseContextUrl(rreq);
		final GPServiceClient client = new GPServiceClient(serviceName, requestContextUrl);

		StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		// As on the service page, the ETag comes from the service, not from this task's JSON.
		cfg.etag(client.getServiceETag());

		new StaticResourceTemplate(cfg) {
			@Override
			protected JSONObject doResource() {
				return task;
			}

			@Override
			protected Map<String, Object> requestAttributes(JSONObject response) {
				// gptask.jsp page uses these attributes
				return RUtil.toMap(new Object[]{"gpServiceClient", client, "taskInfo", response});
			}
		}.execute();
	}
}
