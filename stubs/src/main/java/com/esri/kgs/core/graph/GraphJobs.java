// Part of the graph engine stand-in (com.esri.kgs, platform code not in this repository): the engine's jobs (sync data
// model, export, replica create/synchronize/trim), kept in memory for the life of the app. A job runs when it is
// submitted; its status and results are then read by id ("j" + UUID). Also the stream form of query and search results.
package com.esri.kgs.core.graph;

import com.esri.kgs.core.rest.request.RestRequestParameters;
import com.esri.kgs.core.util.CoreUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphJobs {
    private static final Map<String, JSONObject> JOBS = new ConcurrentHashMap<>();

    private GraphJobs() { }

    /** Runs {@code work} as a job of the service; answers {jobId, status, jobUrl}. */
    public static byte[] submit(RestRequestParameters p, Supplier<JSONObject> work) {
        String id = "j" + UUID.randomUUID();
        JSONObject job = new JSONObject().put("jobId", id).put("serviceName", p.getServiceName()).put("messages", new JSONArray());
        try {
            job.put("results", work.get()).put("status", "esriJobSucceeded");
        } catch (RuntimeException e) {
            job.put("status", "esriJobFailed").getJSONArray("messages").put(String.valueOf(e.getMessage()));
        }
        JOBS.put(id, job);
        String url = (p.getRequestContextUrl() == null ? "" : p.getRequestContextUrl()) + "/rest/services/" + p.getServiceName() + "/"
                + (p.getServiceType() == null ? "KnowledgeGraphServer" : p.getServiceType()) + "/jobs/" + id;
        return bytes(new JSONObject().put("jobId", id).put("status", job.getString("status")).put("jobUrl", url));
    }

    public static JSONObject job(String id) {
        JSONObject job = id == null ? null : JOBS.get(id);
        if (job == null) throw new IllegalArgumentException("Job '" + id + "' does not exist.");
        return job;
    }

    public static byte[] status(String id) {
        JSONObject j = job(id);
        return bytes(new JSONObject().put("jobId", id).put("status", j.getString("status")).put("messages", j.getJSONArray("messages")));
    }

    public static byte[] results(String id) {
        JSONObject j = job(id);
        if (!j.has("results")) throw new IllegalArgumentException("Job '" + id + "' has no results (" + j.getString("status") + ").");
        return bytes(new JSONObject().put("jobId", id).put("results", j.getJSONObject("results")));
    }

    /** Jobs run when submitted, so a job asked to cancel has already ended: its state stays and is answered. */
    public static byte[] cancel(String id) {
        JSONObject j = job(id);
        return bytes(new JSONObject().put("jobId", id).put("status", j.getString("status"))
                .put("cancelled", false).put("message", "The job has already ended."));
    }

    public static byte[] bytes(JSONObject o) { return o.toString().getBytes(StandardCharsets.UTF_8); }

    /** Query/search results as a stream: a delimited header frame {headerKeys}, then one delimited frame per row (a JSON array). */
    public static InputStream frames(List<String> headerKeys, List<JSONArray> rows) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            CoreUtils.writeDelimited(bytes(new JSONObject().put("headerKeys", headerKeys)), out);
            for (JSONArray row : rows) CoreUtils.writeDelimited(row.toString().getBytes(StandardCharsets.UTF_8), out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
