// Stand-in for the GIS server's SOAP API stub of an image service (a remote GIS server, not rebuilt). It keeps the
// endpoint, login and call properties; every call fails, as no GIS server answers here.
package com.esri.arcgisws;

import java.rmi.RemoteException;

public class ImageServerBindingStub extends PortStub {
	public ImageServerBindingStub() {
	}

	public ImageServerBindingStub(String endpoint) {
		setEndPointAddress(endpoint);
	}

	public ImageServiceInfo getServiceInfo() throws RemoteException { throw noServer(); }

	public ImageResult exportImage(GeoImageDescription description, ImageType type) throws RemoteException { throw noServer(); }
}
