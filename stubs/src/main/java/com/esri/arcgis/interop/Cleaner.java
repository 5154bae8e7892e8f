// Stand-in for the GIS engine's COM interop runtime class Cleaner (releases COM references; engine host, not served).
// No engine runs here, so there is nothing to release.
package com.esri.arcgis.interop;

public class Cleaner {
	public static void release(Object o) {
	}
}
