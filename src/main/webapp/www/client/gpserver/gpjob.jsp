<%-- A job of an asynchronous task: its status, messages and links to its results and inputs. --%>
<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %><%@ page pageEncoding="UTF-8" import="java.util.*,com.esri.arcgis.rest.framework.RRequest,org.json.JSONObject" %><%
  JSONObject job = (JSONObject) RRequest.getInstance(request).get("jobInfo");
  List<String> links = new ArrayList<String>();
  for (String kind : new String[] { "results", "inputs" }) {
    JSONObject o = job == null ? null : job.optJSONObject(kind);
    if (o != null)
      for (String k : o.keySet())
        links.add(o.optJSONObject(k) != null ? o.getJSONObject(k).optString("paramUrl", kind + "/" + k) : kind + "/" + k);
  }
  boolean running = job != null && job.optString("jobStatus").matches("esriJob(New|Submitted|Waiting|Executing)");
  if (running)
    links.add("cancel");
%><r:ops label="Results, inputs and operations" names='<%= String.join(",", links) %>'/>
<r:json name="jobInfo"/>
