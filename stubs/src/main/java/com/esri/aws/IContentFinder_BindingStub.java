// Stand-in for the hosted AWS web services' SOAP stubs (content finder; the hosted service is retired): the IDE
// plug-in (part 004) lists its data sources. No request leaves the machine; a sample catalog answers.
package com.esri.aws;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class IContentFinder_BindingStub {
	private static final String[][] CATALOG = { { "MapImage", "Sample.World.Street" }, { "MapImage", "Sample.Topo" },
			{ "AddressFinder", "Sample.Streets.US" }, { "PlaceFinder", "Sample.Places.World" }, { "SpatialQuery", "Sample.Demographics" } };

	public IContentFinder_BindingStub(URL endpoint, javax.xml.rpc.Service service) throws org.apache.axis.AxisFault {}

	public ContentFinderResultSet searchRecords(ContentFinderSearchOptions options, String token) throws RemoteException {
		if (token == null)
			throw new RemoteException("No token");
		List<ContentFinderRecord> list = new ArrayList<>();
		for (String[] entry : CATALOG)
			if (entry[0].equalsIgnoreCase(options.getService()))
				list.add(new ContentFinderRecord(new ContentFinderRecord.Id(entry[1], entry[0])));
		return new ContentFinderResultSet(list.toArray(new ContentFinderRecord[0]));
	}
}
