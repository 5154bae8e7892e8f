/*
 * Reports an asynchronous job of a feature service. The job id comes from the path or the "jobId"
 * param, then the owner-role and app-id checks run. fsjob forwards the request to "jobs/{jobId}"
 * through the service client. If that call fails with a 404 or with a message saying the service
 * is not found or not started, the status is read from AsyncJobsManager instead.
 * isErrorConditionForServiceNotFoundOrNotStarted decides that fallback, and getJobStatusResponse
 * builds the status reply.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.system.AsyncJobStatus;
import com.esri.arcgis.discovery.admin.system.AsyncJobsManager;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class FeatureServiceJobHandler implements RHandler
{

	public void service(RRequest rreq) throws IOException, ServletException
	{
		
		String serviceName = rreq.getNamedToken("serviceName");
		String jobId = rreq.getNamedToken("jobId");
		// The path token is used when present; an empty or missing token falls back to the "jobId"
		// query param.
		jobId = RUtil.isEmptyString(jobId) ? rreq.param("jobId") : jobId;
		RUtil.isValidJobId(jobId);

		ClientAppUtil.verifyAndAddOwnerRole(rreq);
		
		if(! ClientAppUtil.isAppIdAllowedForService(rreq))
		{
			throw new HttpException(403, "The service request is not allowed from this application");
		}
		
		fsjob(rreq, serviceName, jobId);
	}
	
	@SuppressWarnings("serial")
	private void fsjob(final RRequest rreq, final String serviceName, final String jobId) throws IOException, ServletException
	{
		RUtil.logger().finest("In fsjob");
		// The job id is HTML-encoded before it goes into the page title, and an empty id gives an
		// empty title.
		RView view = RView.newInstanceWithDefaultJsonUrl(ClientAppUtil.clientFilePath("/featureserver/fsjob.jsp"), 
														RUtil.isEmptyString(jobId) ? 
																"" : "Job Details: " + RUtil.encodeHtml(jobId));
		
		final FeatureServiceClient featureServiceClient = new FeatureServiceClient(serviceName);
		
		OperationTemplate.Config cfg = new OperationTemplate.Config(rreq, view);
		cfg.supportedFormats(RFormat.HTML, RFormat.JSON);
		cfg.emptyQueryStringAllowed(true);
		cfg.executionErrorMessage("Error getting job resource");
		
		new OperationTemplate(cfg)
		{
			@Override
			protected AGSResponse doOperation(JSONObject params)
			{
				try
				{
					return featureServiceClient.handleRequest("jobs/" + jobId, "", 
							params, ClientAppUtil.createAGSInput(rreq));
				}
				catch (Exception e)
				{
					try
					{
						// The job manager is consulted only when the failure looks like a missing
						// or stopped service. Any other failure is rethrown, wrapped with its own
						// message.
						if (isErrorConditionForServiceNotFoundOrNotStarted(e, serviceName))
						{
							AGSResponse jobStatus = getJobStatusResponse(jobId);
							// A null status means the manager has no record of the job, so the
							// original exception is rethrown below.
							if(jobStatus != null)
							{
								return jobStatus;
							}
						}
					}
					catch (Exception ex)
					{
						// A failure during the fallback is wrapped and thrown in place of the
						// original exception.
						throw new RuntimeException(ex);
					}
					throw new RuntimeException(e.getMessage(), e);
				}
			}
			
			@Override
			protected Map<String, Object> requestAttributes(AGSResponse response)
			{
				return RUtil.toMap("featureServiceClient", featureServiceClient, 
								"jobInfo", response.toResponseJson());
			}
		}.execute();
	}

	/**
	 * Returns true for an HttpException with code 404, or an exception whose cause is such an
	 * HttpException. Otherwise it tests the message of the exception, then of its cause, for the
	 * service name together with "not found" or "not started". An HttpException with another code
	 * is not text-tested. The text test is case-sensitive, so with serviceName "Roads", "Roads not
	 * started" matches and "Roads Not Found" does not.
	 */
	private boolean isErrorConditionForServiceNotFoundOrNotStarted(Exception e, String serviceName) {
		boolean errorCondition = false;
		if ((e instanceof HttpException)) {
			if (((HttpException) e).getErrorCode() == 404) {
				errorCondition = true;
			}
		}
		else if ((e.getCause() != null) && (e.getCause() instanceof HttpException)) {
			if (((HttpException) e.getCause()).getErrorCode() == 404) {
				errorCondition = true;
			}
		}
		else
		{
			if(!RUtil.isEmptyString(e.getMessage())
				&& (e.getMessage().contains(serviceName)
						&& (e.getMessage().contains("not found")
								|| e.getMessage().contains("not started"))))
			{
				errorCondition = true;
			}
			else
			{
				if (e.getCause() != null) {
					String message = e.getCause().getMessage();
					if(!RUtil.isEmptyString(message)
						&& (message.contains(serviceName)
								&& (message.contains("not found")
										|| message.contains("not started")))) {
						errorCondition = true;
					}
				}
			}
		}
		return errorCondition;
	}

	private AGSResponse getJobStatusResponse(String jobId) throws AdminException 
	{
			AsyncJobStatus jobStatus = AsyncJobsManager.getInstance()
					.getJobStatus(jobId);
	
			if (jobStatus != null) {
				// A COMPLETED job is reported with status EXECUTING; every other status is
				// reported as it stands.
				if (jobStatus == AsyncJobStatus.COMPLETED) {
					return AGSResponse.newInstance(new JSONObject()
							.put("status", AsyncJobStatus.EXECUTING).toString()
							.getBytes(), null);
				}
				return AGSResponse.newInstance(new JSONObject()
						.put("status", jobStatus).toString().getBytes(), null);
	
			}

		// Null tells the caller that no status is known, so the original failure is rethrown.
		return null;
	}
	
}
