// Stand-in for the platform's list request (not in this repo): container, name filter, whether content is read.
package com.esri.arcgis.carbon.persistence;

import java.io.FilenameFilter;

public class GetAllRequest {
	private String containerName;
	private FilenameFilter filter;
	private boolean contentRequired;

	public GetAllRequest setContainerName(String containerName) { this.containerName = containerName; return this; }
	public GetAllRequest setFilter(FilenameFilter filter) { this.filter = filter; return this; }
	public GetAllRequest setContentRequired(boolean contentRequired) { this.contentRequired = contentRequired; return this; }
	public String getContainerName() { return containerName; }
	public FilenameFilter getFilter() { return filter; }
	public boolean isContentRequired() { return contentRequired; }
}
