// Stand-in for the GIS server's SOAP API stubs (geoprocessing service): the remote server the IDE plug-in (part 004)
// connects to. No request leaves the machine: the stubs answer from the sample site (gishost.SampleSite).
package com.esri.arcgisws;

import java.net.URL;
import java.rmi.RemoteException;

public class GPServerBindingStub extends SoapStub {
	public GPServerBindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {
		super(endpoint);
	}

	public String[] getTaskNames() throws RemoteException {
		return service().tasks.toArray(new String[0]);
	}
}
