// Stand-in for the GIS engine's COM server API (versioned workspace): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.geodatabase;

import java.io.IOException;

/** The versioned view of a workspace server object. */
public class VersionedWorkspace implements IVersionedWorkspace {
	private final IVersionedWorkspace object;

	public VersionedWorkspace(Object workspace) throws IOException {
		this.object = (IVersionedWorkspace) workspace;
	}

	public IEnumVersionInfo getVersions() throws IOException {
		return object.getVersions();
	}
}
