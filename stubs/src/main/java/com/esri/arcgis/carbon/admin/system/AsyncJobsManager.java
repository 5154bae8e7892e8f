// Stand-in for the platform's asynchronous operations (not in this repo): runs an operation on a thread with the
// requester's admin context, its state kept as a job record of the config store.
package com.esri.arcgis.carbon.admin.system;

import com.esri.arcgis.carbon.admin.AdminOperationContext;
import com.esri.arcgis.carbon.admin.AdminOperationContextManager;
import com.esri.arcgis.carbon.admin.store.ConfigStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AsyncJobsManager {
	private static final ThreadLocal<String> JOB_ID = new ThreadLocal<>();
	private final ConfigStore configStore;

	public AsyncJobsManager(ConfigStore configStore) { this.configStore = configStore; }

	public static boolean isJobAsync() { return JOB_ID.get() != null; }

	public static String getAsyncJobId() { return JOB_ID.get(); }

	public String submitOperation(String name, Object target, Method method, Object[] args) {
		String jobId = UUID.randomUUID().toString().replace("-", "");
		configStore.putAsyncJobType(jobId, name);
		configStore.putAsyncJobStatus(jobId, AsyncJobStatus.SUBMITTED);
		AdminOperationContext context = AdminOperationContextManager.getContext();
		Thread t = new Thread(() -> {
			JOB_ID.set(jobId);
			AdminOperationContextManager.setContext(context);
			try {
				method.invoke(target, args);
				if (configStore.getAsyncJobStatus(jobId) == AsyncJobStatus.SUBMITTED) configStore.putAsyncJobStatus(jobId, AsyncJobStatus.COMPLETED);
			} catch (Exception e) {
				Throwable c = e instanceof InvocationTargetException ? e.getCause() : e;
				configStore.putAsyncJobStatus(jobId, AsyncJobStatus.FAILED);
				configStore.putAsyncJobError(jobId, new JSONObject().put("code", 500), new JSONArray().put(String.valueOf(c.getMessage())));
			} finally {
				JOB_ID.remove();
				AdminOperationContextManager.setContext(null);
			}
		}, "async-" + name);
		t.setDaemon(true);
		t.start();
		return jobId;
	}
}
