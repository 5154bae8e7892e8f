// Stand-in for the site async jobs (kept in memory) (com.esri.arcgis.discovery.admin.system.AsyncJobsManager, platform code not in this repository).
package com.esri.arcgis.discovery.admin.system;



import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncJobsManager {
    private static final AsyncJobsManager INSTANCE = new AsyncJobsManager();
    private final Map<String, AsyncJobStatus> status = new ConcurrentHashMap<>();
    private final Map<String, List<String>> messages = new ConcurrentHashMap<>();
    private final Map<String, Object> results = new ConcurrentHashMap<>();
    public static AsyncJobsManager getInstance() { return INSTANCE; }
    public String createJob() { String id = "j" + UUID.randomUUID().toString().replace("-", ""); status.put(id, AsyncJobStatus.SUBMITTED); messages.put(id, Collections.synchronizedList(new ArrayList<>())); return id; }
    public void updateJobStatus(String id, AsyncJobStatus s) { status.put(id, s); }
    public AsyncJobStatus getJobStatus(String id) { return status.get(id); }
    public void addJobMessage(String id, String m) { messages.computeIfAbsent(id, k -> Collections.synchronizedList(new ArrayList<>())).add(m); }
    public String[] getJobMessages(String id) { List<String> l = messages.get(id); return l == null ? new String[0] : l.toArray(new String[0]); }
    public void setJobResult(String id, String r) { results.put(id, r); }
    public Object getJobResult(String id) { return results.get(id); }
}
