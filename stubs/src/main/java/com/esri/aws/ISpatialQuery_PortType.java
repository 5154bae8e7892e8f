// Stand-in for the hosted AWS web services' SOAP stubs (spatial query port; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

import java.rmi.RemoteException;

public interface ISpatialQuery_PortType {
	SpatialQueryInfo[] getAvailableFieldNames(String[] dataSources, String token) throws RemoteException;
}
