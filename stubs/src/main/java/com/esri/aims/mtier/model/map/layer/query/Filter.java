// Stand-in for the AIMS map server connector (query filter): a host the IDE plug-in (part 004) connects to.
// Its services are the sample site's map services (gishost.SampleSite), served as image services.
package com.esri.aims.mtier.model.map.layer.query;

import java.util.ArrayList;
import java.util.List;

public class Filter {
	private final List<String> subFields = new ArrayList<>();
	private String where;

	public void setBoundingEnvelope(boolean value) {}
	public void setCheckesc(boolean value) {}
	public void setRelation(String relation) {}
	public void addSubField(String field) { subFields.add(field); }
	public List<String> getSubFields() { return subFields; }
	public void setWhereExpression(String where) { this.where = where; }
}
