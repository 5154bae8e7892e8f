/*
 * Extends the publish settings so getType always returns a fixed constant, ignoring anything
 * stored by setType.
 */
package com.esri.arcgis.manager.admin;

/**
 * Publish info for a search server service.
 */
public class SearchServerPublishInfo extends PublishInfo {

	private static final long serialVersionUID = 1L;
	private static final String searchServerType = "".intern();
	
	public SearchServerPublishInfo()
	{
		super();
	}
	
	@Override
	public String getType() {
		return searchServerType;
	}
}
