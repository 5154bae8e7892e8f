// Stand-in for the GIS server's SOAP API stubs (service catalog): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import gishost.SampleSite;

public class ServiceCatalogBindingStub extends SoapStub {
	public ServiceCatalogBindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		super(endpoint);
	}

	public boolean requiresTokens() throws RemoteException { return false; }
	public String getTokenServiceURL() throws RemoteException { return null; }

	public ServiceDescription[] getServiceDescriptions() throws RemoteException {
		String base = endpoint.toString().replaceAll("/+$", "");
		List<ServiceDescription> list = new ArrayList<>();
		for (SampleSite.Service s : SampleSite.services())
			list.add(new ServiceDescription(s.name, s.type, base + "/" + s.name + "/" + s.type));
		return list.toArray(new ServiceDescription[0]);
	}
}
