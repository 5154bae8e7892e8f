// Stand-in for the hosted AWS web services' SOAP stubs (authentication; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

import java.net.URL;
import java.rmi.RemoteException;

public class IAuthentication_BindingStub {
	public IAuthentication_BindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {}

	/** A token for any named user with a password; others are refused. */
	public String getToken(String user, String password) throws RemoteException {
		if (user == null || user.isEmpty() || password == null || password.isEmpty())
			throw new RemoteException("Invalid user name or password");
		return Integer.toHexString((user + ":" + password).hashCode());
	}
}
