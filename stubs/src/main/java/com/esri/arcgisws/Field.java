// Stand-in for the GIS server's SOAP API stubs (field): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import gishost.SampleSite;

public class Field {
	private final SampleSite.Field field;
	private final int geometry;

	Field(SampleSite.Field field, int geometry) {
		this.field = field;
		this.geometry = geometry;
	}

	public String getName() { return field.name; }

	public EsriFieldType getType() {
		switch (field.type) {
		case SampleSite.INTEGER: return EsriFieldType.esriFieldTypeInteger;
		case SampleSite.DOUBLE: return EsriFieldType.esriFieldTypeDouble;
		case SampleSite.DATE: return EsriFieldType.esriFieldTypeDate;
		case SampleSite.OID: return EsriFieldType.esriFieldTypeOID;
		case SampleSite.GEOMETRY: return EsriFieldType.esriFieldTypeGeometry;
		default: return EsriFieldType.esriFieldTypeString;
		}
	}

	public GeometryDef getGeometryDef() {
		return new GeometryDef(geometry == SampleSite.POINT ? EsriGeometryType.esriGeometryPoint
				: geometry == SampleSite.LINE ? EsriGeometryType.esriGeometryPolyline : EsriGeometryType.esriGeometryPolygon);
	}
}
