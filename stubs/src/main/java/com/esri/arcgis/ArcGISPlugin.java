// Stand-in for the GIS engine's own IDE plug-in (com.esri.arcgis, not part of this repository): its
// preference store holds ARCGISHOME, the install folder the IDE plug-in (part 004) takes marker images from.
// The value comes from the system property ARCGISHOME; unset, the store answers "".
package com.esri.arcgis;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class ArcGISPlugin {
	private static final ArcGISPlugin plugin = new ArcGISPlugin();
	private final PreferenceStore store = new PreferenceStore();

	private ArcGISPlugin() {
		store.setDefault("ARCGISHOME", System.getProperty("ARCGISHOME", ""));
	}

	public static ArcGISPlugin getDefault() {
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return store;
	}
}
