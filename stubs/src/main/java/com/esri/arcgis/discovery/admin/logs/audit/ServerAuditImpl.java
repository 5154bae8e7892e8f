// Stand-in for the audit log writer: the entry as one JSON line (com.esri.arcgis.discovery.admin.logs.audit.ServerAuditImpl, platform code not in this repository).
package com.esri.arcgis.discovery.admin.logs.audit;



public class ServerAuditImpl {
    public String execute(AuditMessage m) { return m.json.toString(); }
}
