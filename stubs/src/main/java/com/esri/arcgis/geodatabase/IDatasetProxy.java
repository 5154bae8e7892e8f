// Stand-in for the GIS engine's COM server API (dataset proxy): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import java.io.IOException;

import com.esri.arcgis.system.IName;

/** The dataset interface of a server object. */
public class IDatasetProxy implements IDataset {
	final IDataset object;

	public IDatasetProxy(Object object) throws IOException {
		this.object = (IDataset) object;
	}

	public IWorkspace getWorkspace() throws IOException {
		return object.getWorkspace();
	}

	public IName getFullName() throws IOException {
		return object.getFullName();
	}
}
