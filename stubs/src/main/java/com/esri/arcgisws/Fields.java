// Stand-in for the GIS server's SOAP API stubs (fields): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import java.util.List;

import gishost.SampleSite;

public class Fields {
	private final Field[] fields;

	Fields(List<SampleSite.Field> list, int geometry) {
		fields = new Field[list.size()];
		for (int i = 0; i < fields.length; i++)
			fields[i] = new Field(list.get(i), geometry);
	}

	public Field[] getFieldArray() { return fields; }
}
