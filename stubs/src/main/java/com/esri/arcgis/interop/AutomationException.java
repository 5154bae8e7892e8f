// Stand-in for the GIS engine's COM server API (COM error): a host the IDE plug-in (part 004) connects to.
// It answers from the sample site in gishost.SampleSite.
package com.esri.arcgis.interop;

import java.io.IOException;

public class AutomationException extends IOException {
	public AutomationException(String message) {
		super(message);
	}
}
