// Stand-in for the hosted AWS web services' SOAP stubs (spatial query; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

import java.net.URL;
import java.rmi.RemoteException;

public class ISpatialQuery_BindingStub implements ISpatialQuery_PortType {
	public ISpatialQuery_BindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {}

	public SpatialQueryInfo[] getAvailableFieldNames(String[] dataSources, String token) throws RemoteException {
		SpatialQueryInfo[] infos = new SpatialQueryInfo[dataSources.length];
		for (int i = 0; i < infos.length; i++)
			infos[i] = new SpatialQueryInfo(new FieldDesc[] { new FieldDesc("NAME"), new FieldDesc("POPULATION") });
		return infos;
	}
}
