// Stand-in for the GIS engine's COM server API (versioned object proxy): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import java.io.IOException;

/** The versioning interface of a server object. */
public class IVersionedObjectProxy implements IVersionedObject {
	private final IVersionedObject object;

	public IVersionedObjectProxy(Object object) throws IOException {
		// another interface proxy of the same server object
		this.object = (IVersionedObject) (object instanceof IDatasetProxy ? ((IDatasetProxy) object).object : object);
	}

	public boolean isRegisteredAsVersioned() throws IOException {
		return object.isRegisteredAsVersioned();
	}
}
