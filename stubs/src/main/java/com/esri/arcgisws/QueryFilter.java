// Stand-in for the GIS server's SOAP API stubs (query filter): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

public class QueryFilter {
	private String whereClause = "", subFields = "*";

	public void setWhereClause(String whereClause) { this.whereClause = whereClause; }
	public void setSubFields(String subFields) { this.subFields = subFields; }
	public String getSubFields() { return subFields; }
}
