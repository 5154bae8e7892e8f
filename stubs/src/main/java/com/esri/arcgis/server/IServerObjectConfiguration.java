// Stand-in for the GIS engine's COM interop type IServerObjectConfiguration (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.system.*;
import com.esri.arcgis.interop.AutomationException;
import java.io.IOException;

/**
 * Only getProperties is left abstract, so an implementation must supply just that one member;
 * every other setting getter and setter is a default that throws, whereas the engine's
 * configuration object reads or stores the named setting.
 */
public interface IServerObjectConfiguration {
	IPropertySet getProperties() throws IOException;

	default String getName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default String getTypeName() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setDescription(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default String getDescription() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setStartupType(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default int getStartupType() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setIsolationLevel(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default int getIsolationLevel() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setIsPooled(boolean a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default boolean isPooled() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setMinInstances(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default int getMinInstances() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setMaxInstances(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default int getMaxInstances() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setUsageTimeout(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default int getUsageTimeout() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setWaitTimeout(int a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default int getWaitTimeout() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IPropertySet getRecycleProperties() throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
