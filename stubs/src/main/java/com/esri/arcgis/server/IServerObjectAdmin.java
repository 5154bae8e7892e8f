// Stand-in for the GIS engine's COM interop type IServerObjectAdmin (engine host over DCOM, not served): the members the server
// manager's beans (part 019) call. No engine runs here; calls on it fail with an AutomationException.
package com.esri.arcgis.server;

import com.esri.arcgis.interop.AutomationException;
import com.esri.arcgis.system.*;
import java.io.IOException;

/**
 * Declares the server object administration calls; getExtensionTypes and getConfiguration are left
 * to implementers, while every other method defaults to throwing an AutomationException, so an
 * implementation that overrides only those two fails on any other call.
 */
public interface IServerObjectAdmin {
	IEnumServerObjectExtensionType getExtensionTypes(String a0) throws IOException;
	IServerObjectConfiguration getConfiguration(String a0, String a1) throws IOException;

	default void addConfiguration(IServerObjectConfiguration a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void addMachine(IServerMachine a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void addServerDirectory(IServerDirectory a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IServerObjectConfiguration createConfiguration() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IServerMachine createMachine() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IServerDirectory createServerDirectory() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void deleteConfiguration(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void deleteMachine(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void deleteServerDirectory(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IServerObjectConfigurationStatus getConfigurationStatus(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IEnumServerObjectConfiguration getConfigurations() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IServerMachine getMachine(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IEnumServerMachine getMachines() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IPropertySet getProperties() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IEnumServerDirectory getServerDirectories() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IServerDirectory getServerDirectory(String a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default IEnumServerObjectType getTypes() throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void pauseConfiguration(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void startConfiguration(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void stopConfiguration(String a0, String a1) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void setProperties(IPropertySet a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void updateConfiguration(IServerObjectConfiguration a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void updateMachine(IServerMachine a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}

	default void updateServerDirectory(IServerDirectory a0) throws IOException {
		throw new AutomationException("no GIS engine here");
	}
}
