// Stand-in for the GIS engine's geoprocessing service object (platform code not in this repository): runs the small
// tasks stored in the service's service.json ("taskDefinitions": parameters and the tool that computes them, e.g.
// buffer through JTS) and keeps job state in memory: submitJob -> jobs/{id} -> results/inputs, cancel.
package com.esri.arcgis.discovery.util.engine;

import com.esri.arcgis.discovery.RestResponse;
import com.esri.arcgis.discovery.util.engine.Engine.Req;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.locationtech.jts.geom.Geometry;

final class GPEngine {
    private GPEngine() {}

    /** Jobs of all GP services by id: service, task, status, inputs, results, messages. */
    static final Map<String, JSONObject> JOBS = new ConcurrentHashMap<>();
    /**
     * Jobs are kept only in the JOBS map in memory and run on two daemon threads, so they are gone
     * when the process ends, whereas ArcGIS Server writes each job to its jobs directory on disk.
     */
    private static final ExecutorService RUNNER = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "gp-job"); t.setDaemon(true); return t; });

    static Object answer(Req q) throws Exception {
        String res = q.res;
        if (res.isEmpty() && q.op.isEmpty()) return aggregated(q);
        java.util.regex.Matcher t = java.util.regex.Pattern.compile("tasks/([^/]+)(/metadata)?").matcher(res);
        if (t.matches()) {
            JSONObject task = task(q, t.group(1));
            if (task == null) return Engine.error(404, "Task '" + t.group(1) + "' does not exist.");
            if (t.group(2) != null) return metadata(task);
            switch (q.op) {
                case "": return task;
                // Here every task answers both execute and submitJob, whereas on ArcGIS Server a
                // task accepts only the operation that matches its service's execution type,
                // synchronous or asynchronous.
                case "execute": return execute(q, task);
                case "submitJob": return submit(q, task);
                case "validate": return validate(q, task);
                default: return null;
            }
        }
        java.util.regex.Matcher j = java.util.regex.Pattern.compile("(?:tasks/[^/]+/)?jobs/([^/]+)(?:/(results|inputs)(?:/([^/]+))?)?").matcher(res);
        if (!j.matches()) return null;
        JSONObject job = JOBS.get(j.group(1));
        if (job == null || !job.getString("service").equals(q.service.getFolderName() + "/" + q.service.getName())) return Engine.error(400, "Job '" + j.group(1) + "' does not exist or is inaccessible.");
        synchronized (job) {
            if (q.op.equals("cancel")) {
                // Cancelling sets esriJobCancelled at once; ArcGIS Server first reports
                // esriJobCancelling and switches to esriJobCancelled only after the running tool
                // stops.
                if (job.getString("jobStatus").matches("esriJob(Submitted|Waiting|Executing)")) { job.put("jobStatus", "esriJobCancelled"); message(job, "Cancelled by request"); }
                return view(job);
            }
            // a job asked for as KMZ carries its result features
            if (j.group(2) == null) return "kmz".equalsIgnoreCase(q.raw.getOutputFormat()) ? view(job).put("results", job.getJSONObject("results")) : view(job);
            JSONObject part = job.getJSONObject(j.group(2));
            if (j.group(3) == null) return part;
            JSONObject p = part.optJSONObject(j.group(3));
            return p == null ? Engine.error(400, "Parameter '" + j.group(3) + "' does not exist for job " + j.group(1) + ".") : p;
        }
    }

    private static JSONObject aggregated(Req q) {
        JSONArray tasks = new JSONArray();
        JSONObject defs = q.service.raw().optJSONObject("taskDefinitions");
        for (int i = 0; defs != null && i < q.desc.optJSONArray("tasks").length(); i++) {
            JSONObject d = defs.optJSONObject(q.desc.getJSONArray("tasks").getString(i));
            if (d != null) tasks.put(d);
        }
        return new JSONObject().put("contents", q.desc).put("resources", new JSONArray().put(new JSONObject().put("name", "tasks").put("contents", new JSONObject().put("tasks", tasks))));
    }

    private static JSONObject task(Req q, String name) {
        JSONObject defs = q.service.raw().optJSONObject("taskDefinitions");
        return defs == null ? null : defs.optJSONObject(name);
    }

    private static RestResponse metadata(JSONObject task) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata><Esri><ArcGISFormat>1.0</ArcGISFormat></Esri><dataIdInfo><idCitation><resTitle>")
            .append(xml(task.optString("displayName"))).append("</resTitle></idCitation><idAbs>").append(xml(task.optString("description"))).append("</idAbs></dataIdInfo><tool name=\"")
            .append(xml(task.optString("name"))).append("\"><parameters>");
        JSONArray ps = task.optJSONArray("parameters");
        for (int i = 0; ps != null && i < ps.length(); i++) sb.append("<param name=\"").append(xml(ps.getJSONObject(i).optString("name"))).append("\"><dialogReference>").append(xml(ps.getJSONObject(i).optString("description"))).append("</dialogReference></param>");
        sb.append("</parameters></tool></metadata>");
        return new RestResponse(sb.toString().getBytes(StandardCharsets.UTF_8), new JSONObject().put("Content-Type", "text/xml").toString());
    }
    private static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }

    /** Checks each required input parameter and the unit of each linear unit given; null when all are good, else the error. */
    private static JSONObject check(Req q, JSONObject task) {
        JSONArray ps = task.optJSONArray("parameters");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            String v = q.param(p.getString("name"));
            if (p.optString("direction").equals("esriGPParameterDirectionInput") && (p.optString("parameterType").equals("esriGPParameterTypeRequired") && v.isEmpty()
                || p.optString("dataType").equals("GPLinearUnit") && !v.isEmpty() && !linearUnit(v)))
                return new JSONObject().put("error", new JSONObject().put("code", 400).put("message", "Unable to complete operation.").put("details", new JSONArray().put("Invalid value for parameter " + p.getString("name"))));
        }
        return null;
    }

    private static boolean linearUnit(String v) {
        try { Geo.unitMeters(new JSONObject(v).optString("units")); return true; } catch (RuntimeException e) { return false; }
    }

    private static JSONObject validate(Req q, JSONObject task) {
        JSONObject err = check(q, task);
        return new JSONObject().put("valid", err == null).put("messages", err == null ? new JSONArray() : err.getJSONObject("error").getJSONArray("details"));
    }

    private static JSONObject execute(Req q, JSONObject task) {
        JSONObject err = check(q, task);
        if (err != null) return err;
        JSONObject job = newJob(q, task);
        run(job, task);
        JSONArray results = new JSONArray();
        for (String k : job.getJSONObject("results").keySet()) results.put(job.getJSONObject("results").get(k));
        if (job.getString("jobStatus").equals("esriJobFailed")) return Engine.error(500, job.getJSONArray("messages").getJSONObject(job.getJSONArray("messages").length() - 1).getString("description"));
        return new JSONObject().put("results", results).put("messages", job.getJSONArray("messages"));
    }

    private static JSONObject submit(Req q, JSONObject task) {
        JSONObject err = check(q, task);
        if (err != null) return err;
        JSONObject job = newJob(q, task);
        RUNNER.submit(() -> run(job, task));
        return new JSONObject().put("jobId", job.getString("jobId")).put("jobStatus", job.getString("jobStatus"));
    }

    private static JSONObject newJob(Req q, JSONObject task) {
        String id = "j" + java.util.UUID.randomUUID().toString().replace("-", "");
        JSONObject inputs = new JSONObject();
        JSONArray ps = task.optJSONArray("parameters");
        for (int i = 0; ps != null && i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (!p.optString("direction").equals("esriGPParameterDirectionInput")) continue;
            Object v = q.jsonParam(p.getString("name"));
            inputs.put(p.getString("name"), new JSONObject().put("paramName", p.getString("name")).put("dataType", p.optString("dataType")).put("value", v == null ? p.opt("defaultValue") : v));
        }
        for (String k : task.optBoolean("acceptsOtherInputs") ? q.in.keySet() : java.util.Set.<String>of())
            if (!inputs.has(k) && !k.equals("f")) inputs.put(k, new JSONObject().put("paramName", k).put("dataType", "GPString").put("value", q.jsonParam(k)));
        JSONObject job = new JSONObject().put("jobId", id).put("jobStatus", "esriJobSubmitted").put("service", q.service.getFolderName() + "/" + q.service.getName())
            .put("context", q.raw.getEnvProperties().getOrDefault("RequestContextURL", ""))
            .put("task", task.getString("name")).put("inputs", inputs).put("results", new JSONObject()).put("messages", new JSONArray());
        message(job, "Submitted.");
        JOBS.put(id, job);
        return job;
    }

    private static void message(JSONObject job, String text) {
        job.getJSONArray("messages").put(new JSONObject().put("type", text.startsWith("Failed") ? "esriJobMessageTypeError" : "esriJobMessageTypeInformative").put("description", text));
    }

    /** The job as the REST API shows it: id, status, messages and the URLs of its results and inputs. */
    private static JSONObject view(JSONObject job) {
        JSONObject results = new JSONObject(), inputs = new JSONObject();
        for (String k : job.getJSONObject("results").keySet()) results.put(k, new JSONObject().put("paramUrl", "results/" + k));
        for (String k : job.getJSONObject("inputs").keySet()) inputs.put(k, new JSONObject().put("paramUrl", "inputs/" + k));
        return new JSONObject().put("jobId", job.get("jobId")).put("jobStatus", job.get("jobStatus")).put("results", results).put("inputs", inputs).put("messages", job.get("messages"));
    }

    /** Runs the task's tool on the job's inputs and stores the output parameters. */
    static void run(JSONObject job, JSONObject task) {
        synchronized (job) {
            if (!job.getString("jobStatus").equals("esriJobSubmitted")) return;
            job.put("jobStatus", "esriJobExecuting");
            message(job, "Executing " + task.getString("name") + ".");
        }
        JSONObject out = new JSONObject();
        String status;
        try {
            JSONObject in = job.getJSONObject("inputs");
            String tool = task.optString("tool");
            // Only the buffer and exportCache tools run here, and any other tool fails the job,
            // whereas ArcGIS Server runs whatever tool the task was published from.
            if (tool.equals("buffer")) out = buffer(task, in);
            else if (tool.equals("exportCache")) out = TileExport.run(job.getString("jobId"), in, job.optString("context"));
            else throw new IllegalArgumentException("The task's tool '" + tool + "' is not known.");
            status = "esriJobSucceeded";
        } catch (RuntimeException e) {
            status = "esriJobFailed";
            synchronized (job) { message(job, "Failed: " + e.getMessage()); }
        }
        synchronized (job) {
            if (job.getString("jobStatus").equals("esriJobCancelled")) return;
            job.put("results", out).put("jobStatus", status);
            if (status.equals("esriJobSucceeded")) message(job, "Succeeded.");
        }
    }

    /**
     * Buffers the features of the first feature-set input by the linear-unit input (distance and units) as the
     * geometry service buffers them in their spatial reference (on the ground where it is geographic); answers WGS 84.
     */
    private static JSONObject buffer(JSONObject task, JSONObject in) {
        JSONArray features = null;
        Object sr = null;
        double distance = 0, meters = 1;
        for (String k : in.keySet()) {
            JSONObject p = in.getJSONObject(k);
            Object v = p.opt("value");
            if (p.optString("dataType").startsWith("GPFeatureRecordSet")) {
                JSONObject fs = v instanceof JSONObject ? (JSONObject) v : new JSONObject(String.valueOf(v));
                features = fs.optJSONArray("features");
                sr = fs.opt("spatialReference");
            } else if (p.optString("dataType").equals("GPLinearUnit")) {
                JSONObject lu = v instanceof JSONObject ? (JSONObject) v : new JSONObject(String.valueOf(v));
                distance = lu.getDouble("distance");
                meters = Geo.unitMeters(lu.optString("units"));
            }
        }
        if (features == null || features.length() == 0) throw new IllegalArgumentException("No input features.");
        JSONArray outFs = new JSONArray();
        for (int i = 0; i < features.length(); i++) {
            JSONObject f = features.getJSONObject(i);
            int wkid = Geo.wkid(f.getJSONObject("geometry").opt("spatialReference"), Geo.wkid(sr, 4326));
            Geometry g = Geo.buffer(Geo.toJts(f.getJSONObject("geometry")), wkid, wkid, 4326, distance * meters, false);
            outFs.put(new JSONObject().put("attributes", f.optJSONObject("attributes") == null ? new JSONObject().put("FID", i + 1) : f.getJSONObject("attributes")).put("geometry", Geo.toJson(g)));
        }
        JSONObject out = new JSONObject();
        JSONArray ps = task.getJSONArray("parameters");
        for (int i = 0; i < ps.length(); i++) {
            JSONObject p = ps.getJSONObject(i);
            if (p.optString("direction").equals("esriGPParameterDirectionOutput"))
                out.put(p.getString("name"), new JSONObject().put("paramName", p.getString("name")).put("dataType", p.optString("dataType"))
                    .put("value", new JSONObject().put("geometryType", "esriGeometryPolygon").put("spatialReference", new JSONObject().put("wkid", 4326)).put("features", outFs)));
        }
        return out;
    }
}
