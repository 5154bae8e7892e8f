/*
 * Pairs a layer id with an untyped list of its fields. The list is stored and returned exactly as
 * given, with no copying or checks.
 */
package com.esri.arcgis.server.core;

import java.util.ArrayList;

//used to store a layer with its fields
public class LayerFieldsInfo {
	
	int id;
	ArrayList fields;
	
	public LayerFieldsInfo(int layerid, ArrayList fieldnames)
	{
		this.id = layerid;
		this.fields = fieldnames;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public ArrayList getFields() {
		return fields;
	}
	public void setFields(ArrayList list) {
		this.fields = list;
	}
	
}
