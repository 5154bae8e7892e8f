// Stand-in for an audit log message (com.esri.arcgis.discovery.admin.logs.audit.AuditMessage, platform code not in this repository).
package com.esri.arcgis.discovery.admin.logs.audit;



import jakarta.servlet.http.HttpServletRequest;
import org.json.JSONObject;

public class AuditMessage {
    final JSONObject json = new JSONObject();
    private static AuditMessage base(HttpServletRequest r, String product, String user) {
        AuditMessage m = new AuditMessage();
        m.json.put("time", System.currentTimeMillis()).put("product", product).put("user", user == null ? "" : user);
        if (r != null) m.json.put("clientIP", r.getRemoteAddr()).put("uri", r.getRequestURI()).put("method", r.getMethod());
        return m;
    }
    public static AuditMessage newMessage(HttpServletRequest r, String product, String user, Object target, String operation, String status, int code, String userAgent, String message) {
        AuditMessage m = base(r, product, user);
        m.json.put("target", String.valueOf(target)).put("operation", operation).put("status", status).put("code", code).put("userAgent", userAgent).put("message", message);
        return m;
    }
    public static AuditMessage newMessage(HttpServletRequest r, String product, String user, String type, Object target, String operation, Object resource, String principal, String details, String data, String status, int code, String userAgent, String message) {
        AuditMessage m = base(r, product, user);
        m.json.put("type", type).put("target", String.valueOf(target)).put("operation", operation).put("resource", String.valueOf(resource)).put("principal", principal)
              .put("details", details).put("data", data).put("status", status).put("code", code).put("userAgent", userAgent).put("message", message);
        return m;
    }
    public void setData(String data) { json.put("data", data); }
}
