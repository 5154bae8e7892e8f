/*
 * Adds keyed storage to the generic config store for notebook servers, containers, notebook
 * runtimes and their JSON manifests. It also exposes the samples data location, the system config
 * and a default notebook JSON document. Notebooks are keyed by item key, while containers,
 * runtimes and manifests are keyed by name.
 */
package com.esri.arcgis.turing.admin.store;

import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntime;
import com.esri.arcgis.turing.admin.notebooks.NotebookServer;
import com.esri.arcgis.turing.admin.system.Container;
import com.esri.arcgis.turing.admin.system.TuringSystemConfig;

import org.json.JSONObject;

public interface TuringConfigStore extends ConfigStore {

	/////////// NOTEBOOKS  //////////////
	public static final String TURING_SAMPLES_MOUNT_LOCATION = "samplesDataLocation";

	void putNotebook(NotebookServer notebook);

	NotebookServer getNotebook(String itemKey);

	NotebookServer[] getAllNotebooks();

	void deleteNotebook(String itemKey);



	/////////// CONTAINERS  //////////////

	void putContainer(Container container);

	Container getContainer(String name);

	Container[] getAllContainers();

	Container[] getAllContainersAdmin();

	void deleteContainer(String name);

	String getSamplesDataLocation();

	void putNotebookRuntime(NotebookRuntime notebookRuntime);

	NotebookRuntime getNotebookRuntime(String name);

	/**
	 * These overloads narrow the runtime lookup by version. The four-argument form adds
	 * wildcard-match and refresh flags, and how they behave is up to the implementation.
	 */
	NotebookRuntime getNotebookRuntime(String name, String version);

	NotebookRuntime getNotebookRuntime(String name, String version, boolean returnWildCardMatch, boolean refresh);

	NotebookRuntime[] getAllNotebookRuntimes();

	void deleteNotebookRuntime(String name);

	void putNotebookRuntimeManifest(String name, JSONObject manifest);

	JSONObject getNotebookRuntimeManifest(String name);

	void deleteNotebookRuntimeManifest(String name);

	TuringSystemConfig getTuringSystemConfig();

	void putDefaultNotebook(JSONObject notebookJSON);

	JSONObject getDefaultNotebook();
}
