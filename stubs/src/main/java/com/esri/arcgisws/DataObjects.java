// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class DataObjects {
	private DataObject[] dataObjectArray;

	public DataObject[] getDataObjectArray() {
		return dataObjectArray;
	}

	public void setDataObjectArray(DataObject[] dataObjectArray) {
		this.dataObjectArray = dataObjectArray;
	}

	private TimeReference timeReference;

	public TimeReference getTimeReference() {
		return timeReference;
	}

	public void setTimeReference(TimeReference timeReference) {
		this.timeReference = timeReference;
	}

}
