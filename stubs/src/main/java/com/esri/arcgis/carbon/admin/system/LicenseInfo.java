// Stand-in for the platform's licence information (not in this repo): the features a licence grants.
package com.esri.arcgis.carbon.admin.system;

import java.util.Set;

public class LicenseInfo {
	private final Set<String> features;

	public LicenseInfo(Set<String> features) { this.features = features; }

	public boolean isFeatureValid(String feature) { return features.contains(feature); }
}
