// Stand-in for the GIS server's SOAP API value type (not served): a plain data holder with the members the server
// manager (part 019) reads.
package com.esri.arcgisws;

public class TimeQueryFilter {
	private TimeReference outputTimeReference;

	public TimeReference getOutputTimeReference() {
		return outputTimeReference;
	}

	public void setOutputTimeReference(TimeReference outputTimeReference) {
		this.outputTimeReference = outputTimeReference;
	}

}
