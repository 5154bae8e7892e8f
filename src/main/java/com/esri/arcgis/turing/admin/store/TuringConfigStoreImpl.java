/*
 * Stores notebook servers, containers, notebook runtimes, runtime manifests and a default notebook
 * as JSON text in the inherited blob store, each kind under its own container path with items
 * usually keyed by id plus ".json". Reads of notebooks and containers check the caller's admin
 * operation context: with no context or a PSA user everything is returned, a user with no role
 * gets nothing, users with admin privileges see all items, and other users only see items whose
 * owner matches their username ignoring case. copy extends the parent's copy with these kinds, and
 * when importSite is true it also deletes runtimes, containers, notebooks and async jobs from the
 * target. Most failures are wrapped in AdminException.
 */
package com.esri.arcgis.turing.admin.store;

import com.esri.arcgis.carbon.admin.AccessInfo;
import com.esri.arcgis.carbon.admin.AdminException;
import com.esri.arcgis.carbon.admin.AdminOperationContext;
import com.esri.arcgis.carbon.admin.AdminOperationContextManager;
import com.esri.arcgis.carbon.admin.security.SecurityUser;
import com.esri.arcgis.carbon.admin.store.ConfigStore;
import com.esri.arcgis.carbon.admin.store.ConfigStoreImpl;
import com.esri.arcgis.carbon.admin.system.ServerDirectory;
import com.esri.arcgis.carbon.admin.system.SystemPropertiesConfig;
import com.esri.arcgis.carbon.common.Args;
import com.esri.arcgis.carbon.persistence.AbstractItem;
import com.esri.arcgis.carbon.persistence.ConfigItem;
import com.esri.arcgis.carbon.persistence.GetAllRequest;
import com.esri.arcgis.carbon.persistence.GetAllResponse;
import com.esri.arcgis.carbon.persistence.PersistenceException;
import com.esri.arcgis.carbon.persistence.PersistenceUtil;
import com.esri.arcgis.turing.admin.TuringAdminProperties;
import com.esri.arcgis.turing.admin.notebooks.NotebookRuntime;
import com.esri.arcgis.turing.admin.notebooks.NotebookServer;
import com.esri.arcgis.turing.admin.system.Container;
import com.esri.arcgis.turing.admin.system.TuringSystemConfig;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds notebook, container and runtime storage to the base config store, reusing its _blobStore
 * and string-object helpers.
 */
public class TuringConfigStoreImpl extends ConfigStoreImpl implements TuringConfigStore {

    /**
     * Container path for notebook server items and the notebooks server directory.
     */
    private static final String NOTEBOOKS_CONTAINER = "/notebooks";
    private static final String CONTAINERS_CONTAINER = "/containers";
    private static final String CONTAINER_SYSTEM_CONFIG_CONTAINER = "/system";
    private static final String NOTEBOOK_RUNTIMES = "/notebookruntimes";
    private static final String NOTEBOOK_RUNTIME_MANIFESTS = "/notebookruntimeManifests";
    /**
     * Appended to CONTAINER_SYSTEM_CONFIG_CONTAINER, so the default notebook lives under
     * "/system/ipynb_defaults".
     */
    private static final String DEFAULT_NOTEBOOKS = "/ipynb_defaults";

    /**
     * Keyed by the directory's bare id without ".json", unlike the notebook items kept in the same
     * container.
     */
    public void putNotebooksDirectory(ServerDirectory serverDirectory) {
        putStringObject(NOTEBOOKS_CONTAINER, serverDirectory.getId(), serverDirectory.toString());
    }

    /**
     * Writes the notebook as JSON indented by 2 spaces under its id plus ".json", the same key
     * that getNotebook and deleteNotebook rebuild from a name; a null argument is rejected before
     * any store access.
     */
    public void putNotebook(NotebookServer nb) throws AdminException {
        Args.checkForNull(nb);
        try {
            PersistenceUtil.putConfigItemAsString(NOTEBOOKS_CONTAINER,
                    nb.getId() + ".json", nb.toJSON().toString(2), _blobStore);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Returns null when no item exists for the name, when the caller has no role, or when a caller
     * without admin privileges does not own the notebook.
     */
    public NotebookServer getNotebook(String name) throws AdminException {
        AccessInfo accessInfo = null;
        SecurityUser su = null;
        try {
        	// Without a context, accessInfo and su stay null, and the checks below rely on the
        	// context test coming first.
        	AdminOperationContext context = AdminOperationContextManager.getContext();
        	if (context != null) {
	    		accessInfo = context.getAccessInfo();
	    		su = context.getSecurityUser();
        	}

        	String jsnNotebook =  PersistenceUtil.getConfigItemContentAsString(NOTEBOOKS_CONTAINER,
        			name + ".json", _blobStore);
            if (jsnNotebook == null) {
                return null;
            }

            NotebookServer nb = NotebookServer.fromJSONString(jsnNotebook);
        	// The context null check short-circuits before su is dereferenced, so callers outside
        	// an admin operation read every notebook.
        	if (context == null || su.isPSA()) {
            	return nb;
            }

            if (su.getRole() == null) {
            	// No role.
            	return null;
            }

            // Admin privileges skip the ownership test; for example, a notebook owned by "Alice"
            // is still returned to caller "alice" through the case-insensitive match below.
            if (su.isHasAdminPrivileges()) {
            	return nb;
            }
            else if (!nb.getUser().equalsIgnoreCase(accessInfo.getUsername())) {
            	return null;
            }
            else {
            	return nb;
            }

        } catch (Exception e) {
            // Any failure, including unparseable notebook JSON, surfaces as AdminException,
            // whereas getAllNotebooks skips bad items.
            throw new AdminException(e);
        }
    }

    /**
     * Applies the same visibility rules as getNotebook to every stored notebook and returns an
     * empty array when nothing is visible.
     */
    public NotebookServer[] getAllNotebooks() throws AdminException {
        // Get the current credentials.
        AccessInfo accessInfo = null;
        SecurityUser su = null;
        try {
        	AdminOperationContext context = AdminOperationContextManager.getContext();
        	if (context != null) {
	    		accessInfo = context.getAccessInfo();
	    		su = context.getSecurityUser();
        	}

        	ArrayList<NotebookServer> notebooks = new ArrayList<NotebookServer>();
            // Content is requested so each returned item carries its JSON bytes.
            GetAllRequest request = (new GetAllRequest()).
                    setContainerName(NOTEBOOKS_CONTAINER).
                    setFilter(new PersistenceUtil.JSONFilter()).
                    setContentRequired(true);
            GetAllResponse response = _blobStore.getAll(request);
            // A null item list yields an empty array rather than an error.
            if (response.getItemsList() != null) {
                for (AbstractItem absItem : response.getItemsList()) {
                    if (absItem instanceof ConfigItem) {
                        ConfigItem configItem = (ConfigItem) absItem;
                        byte[] content = configItem.getContent();
                        // Items without content are skipped.
                        if (content == null) {
                            continue;
                        }
                        // Each item is parsed inside its own try, so one unreadable notebook or a
                        // missing owner field drops that notebook only, not the whole listing.
                        try {
                            NotebookServer nb = NotebookServer.fromJSONString(PersistenceUtil.getStringFromBytes(content));

                        	if (context == null || su.isPSA()) {
                            		notebooks.add(nb);
                            }
                        	else {
                        		if (su.getRole() == null) {
                                	// No role.
                        			continue;
                                }

                        		if (su.isHasAdminPrivileges()) {
                                	notebooks.add(nb);
                                }
                                else if (!nb.getUser().equalsIgnoreCase(accessInfo.getUsername())) {
                                	continue;
                                }
                        		else {
                        			notebooks.add(nb);
                        		}
                        	}

                        } catch (Exception ex) {
                            // Okay to ignore.
                        }
                    }
                }
            }
            return notebooks.toArray(new NotebookServer[notebooks.size()]);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    public void deleteNotebook(String name) throws AdminException {
        try {
            // The existence check makes deleting an unknown name a no-op.
            if (PersistenceUtil.configItemExists(NOTEBOOKS_CONTAINER, name + ".json", _blobStore)) {
                PersistenceUtil.removeConfigItem(NOTEBOOKS_CONTAINER, name + ".json", _blobStore);
            }
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Same layout as putNotebooksDirectory, but in the containers path.
     */
    public void putContainersDirectory(ServerDirectory serverDirectory) {
        putStringObject(CONTAINERS_CONTAINER, serverDirectory.getId(), serverDirectory.toString());
    }

    /**
     * Stores the container as 2-space-indented JSON under its id plus ".json".
     */
    public void putContainer(Container cn) throws AdminException {
        Args.checkForNull(cn);
        try {
            PersistenceUtil.putConfigItemAsString(CONTAINERS_CONTAINER,
                    cn.getId() + ".json", cn.toJSON().toString(2), _blobStore);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Unlike getNotebook, the item is read and parsed before the context is consulted, so a
     * missing container returns null whatever the caller's rights.
     */
    public Container getContainer(String name) throws AdminException {
        AccessInfo accessInfo = null;
        SecurityUser su = null;
        try {
        	String jsonContainer =  PersistenceUtil.getConfigItemContentAsString(CONTAINERS_CONTAINER,
        			name + ".json", _blobStore);
            if (jsonContainer == null) {
                return null;
            }

            Container cn = Container.fromJSONString(jsonContainer);

            AdminOperationContext context = AdminOperationContextManager.getContext();
        	if (context == null) {
        		return cn;
        	}
    		accessInfo = context.getAccessInfo();
    		su = context.getSecurityUser();

    		// su is only dereferenced after a non-null context has been confirmed.
    		if (su.isPSA()) {
        		return cn;
        	}
        	if (su.getRole() == null) {
            	// No role.
            	return null;
            }
        	if (su.isHasAdminPrivileges()) {
            	return cn;
            }

    		// Non-admin callers see the container only if they own it, compared ignoring case.
    		if (!cn.getUser().equalsIgnoreCase(accessInfo.getUsername())) {
            	return null;
            }
            return cn;
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Applies the same role, admin and ownership rules as getContainer to every stored container,
     * silently skipping unparseable items.
     */
    public Container[] getAllContainers() throws AdminException {
        // Get the current credentials.
        AccessInfo accessInfo = null;
        SecurityUser su = null;
        try {
        	AdminOperationContext context = AdminOperationContextManager.getContext();
        	if (context != null) {
	    		accessInfo = context.getAccessInfo();
	    		su = context.getSecurityUser();
        	}

        	ArrayList<Container> containers = new ArrayList<Container>();
            GetAllRequest request = (new GetAllRequest()).
                    setContainerName(CONTAINERS_CONTAINER).
                    setFilter(new PersistenceUtil.JSONFilter()).
                    setContentRequired(true);
            GetAllResponse response = _blobStore.getAll(request);
            if (response.getItemsList() != null) {
                for (AbstractItem absItem : response.getItemsList()) {
                    if (absItem instanceof ConfigItem) {
                        ConfigItem configItem = (ConfigItem) absItem;
                        byte[] content = configItem.getContent();
                        if (content == null) {
                            continue;
                        }
                        try {
                            Container cn = Container.fromJSONString(PersistenceUtil.getStringFromBytes(content));

                            if (context == null || su.isPSA()) {
                            	containers.add(cn);
                            }
                        	else {
                        		if (su.getRole() == null) {
                                	// No role.
                        			continue;
                                }

                        		if (su.isHasAdminPrivileges()) {
                                	containers.add(cn);
                                }
                                else if (cn.getUser().equalsIgnoreCase(accessInfo.getUsername())) {
                            		containers.add(cn);
                                }
                        	}
                        } catch (Exception ex) {
                            // Okay to ignore.
                        }
                    }
                }
            }
            return containers.toArray(new Container[containers.size()]);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }
    
    // Returns all containers without filtering by the caller's credentials
    public Container[] getAllContainersAdmin() throws AdminException {
        try {
        	ArrayList<Container> containers = new ArrayList<Container>();
            GetAllRequest request = (new GetAllRequest()).
                    setContainerName(CONTAINERS_CONTAINER).
                    setFilter(new PersistenceUtil.JSONFilter()).
                    setContentRequired(true);
            GetAllResponse response = _blobStore.getAll(request);
            if (response.getItemsList() != null) {
                for (AbstractItem absItem : response.getItemsList()) {
                    if (absItem instanceof ConfigItem) {
                        ConfigItem configItem = (ConfigItem) absItem;
                        byte[] content = configItem.getContent();
                        if (content == null) {
                            continue;
                        }
                        try {
                            // Parse failures drop only that item.
                            Container cn = Container.fromJSONString(PersistenceUtil.getStringFromBytes(content));
                            containers.add(cn);
                        } catch (Exception ex) {
                            // Okay to ignore.
                        }
                    }
                }
            }
            return containers.toArray(new Container[containers.size()]);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    public void deleteContainer(String name) throws AdminException {
        try {
            // Deleting a container that does not exist does nothing.
            if (PersistenceUtil.configItemExists(CONTAINERS_CONTAINER, name + ".json", _blobStore)) {
                PersistenceUtil.removeConfigItem(CONTAINERS_CONTAINER, name + ".json", _blobStore);
            }
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

    /**
     * Runs the parent copy first, then copies Turing data into the target; importSite chooses
     * between copying containers and notebooks and deleting them from the target.
     */
    @Override
    public void copy(ConfigStore cfg, Boolean importSite) throws AdminException {
        try {
            // Copying parent
            super.copy(cfg, importSite);
            // If the target is not a TuringConfigStore the cast fails, and the outer catch turns
            // that into AdminException.
            TuringConfigStore turingCfg = (TuringConfigStore)  cfg;


            // The default notebook is copied in both modes whenever this store has one.
            JSONObject defaultNB = getDefaultNotebook();
            if (null != defaultNB) {
                turingCfg.putDefaultNotebook(defaultNB);
            }
            // During import, the target's existing runtimes and their manifests are removed before
            // this store's runtimes are written.
            if (importSite) {
                NotebookRuntime[] nbrs = turingCfg.getAllNotebookRuntimes();
                for (NotebookRuntime nbr : nbrs) {
                    turingCfg.deleteNotebookRuntime(nbr.getId());
                    turingCfg.deleteNotebookRuntimeManifest(nbr.getId());
                }
            }
            // Copy notebook runtimes in addition to the logic in parent class entioned above.
            NotebookRuntime[] nbrs = getAllNotebookRuntimes();
            for (NotebookRuntime nbr : nbrs) {
                turingCfg.putNotebookRuntime(nbr);
                JSONObject manifest = getNotebookRuntimeManifest(nbr.getId());
                if (manifest != null) {
                    turingCfg.putNotebookRuntimeManifest(nbr.getId(), manifest);
                }
            }

            // Without import, containers and notebooks are copied through the filtered getters, so
            // only items visible to the current caller are written.
            if (!importSite) {
                Container[] cns = getAllContainers();
                for (Container c:cns) {
                    turingCfg.putContainer(c);
                }
                NotebookServer[] nbs = getAllNotebooks();
                for (NotebookServer n : nbs) {
                    turingCfg.putNotebook(n);
                }
            }

            // The ids deleted come from this store, not the target; containers use the unfiltered
            // list while notebooks use the caller-filtered one.
            if(importSite) {
                for(Container cn : getAllContainersAdmin()) {
                    turingCfg.deleteContainer(cn.getId());
                }
                for(NotebookServer nb : getAllNotebooks()) {
                    turingCfg.deleteNotebook(nb.getId());
                }

            }


            if(importSite) {
                // The ids removed from the target are taken from this store's getAllAsyncJobs.
                for (String jobId : getAllAsyncJobs()) {
                    turingCfg.removeAsyncJob(jobId);
                }

            }


        } catch (Exception e) {
            throw new AdminException(e);
        }

    }

    /**
     * optString yields an empty string when samplesDataLocation is not set.
     */
    public String getSamplesDataLocation() {
        return getSystemPropertiesConfig().optString("samplesDataLocation");
    }

    @Override
    public void putNotebookRuntime(NotebookRuntime nbr) {
        // Runtimes are stored as compact JSON under id plus ".json".
        putStringObject(NOTEBOOK_RUNTIMES, nbr.getId() + ".json", nbr.toJSON().toString());
    }

    @Override
    public NotebookRuntime getNotebookRuntime(String id) {
        String data = getStringObject(NOTEBOOK_RUNTIMES, id + ".json");
        // A missing or empty item reads as null instead of a parse error.
        if (data == null || data.isEmpty()) {
            return null;
        }
        return NotebookRuntime.fromJSONString(data);
    }

    /**
     * Scans every stored runtime and returns the first one whose name and version both match
     * ignoring case; for example "python 3" / "9.0" matches a stored "Python 3" / "9.0".
     */
    @Override
    public NotebookRuntime getNotebookRuntime(String name, String version) {
    	for (NotebookRuntime nbr : getAllNotebookRuntimes()) {
    		if (nbr.getName().equalsIgnoreCase(name) && nbr.getVersion().equalsIgnoreCase(version))
    			return nbr;
    	}
    	return null;
    }

    /**
     * As above, but both flags must also equal the stored runtime's, so runtimes with the same
     * name and version can be told apart.
     */
    @Override
    public NotebookRuntime getNotebookRuntime(String name, String version, boolean isAdvanced, boolean isEsriProvided) {
    	for (NotebookRuntime nbr : getAllNotebookRuntimes()) {
    		if (nbr.getName().equalsIgnoreCase(name) && nbr.getVersion().equalsIgnoreCase(version) && 
    				nbr.isEsriProvidedRuntime() == isEsriProvided && nbr.isRequiresAdvancedPrivileges() == isAdvanced)
    			return nbr;
    	}
    	return null;
    }

    /**
     * Parses every object in the runtimes path into one runtime each, in the order
     * getAllJSONObjects returns them.
     */
    @Override
    public NotebookRuntime[] getAllNotebookRuntimes() {
    	try {
	        JSONObject[] array = getAllJSONObjects(NOTEBOOK_RUNTIMES);
	        NotebookRuntime[] notebookRuntimes = new NotebookRuntime[array.length];
	        for (int i=0;i<array.length;i++) {
	            notebookRuntimes[i] = NotebookRuntime.fromJSONString(array[i].toString());
	        }
	        return notebookRuntimes;
    	}
    	catch (JSONException j) {
    		// JSONException keeps its type while other failures become AdminException; both
    		// propagate unchecked, since the method declares no exceptions.
    		throw new JSONException(j);
    	}
    	catch (Exception e) {
    		throw new AdminException(e);
    	}
    }

    @Override
    public void deleteNotebookRuntime(String id) {
        try {
            if (PersistenceUtil.configItemExists(NOTEBOOK_RUNTIMES, id + ".json", _blobStore)) {
                PersistenceUtil.removeConfigItem(NOTEBOOK_RUNTIMES, id + ".json", _blobStore);
            }
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void putNotebookRuntimeManifest(String runtimeId, JSONObject manifest) {
        putStringObject(NOTEBOOK_RUNTIME_MANIFESTS, runtimeId + ".json", manifest.toString());
    }

    @Override
    public JSONObject getNotebookRuntimeManifest(String runtimeId) {
        String data = getStringObject(NOTEBOOK_RUNTIME_MANIFESTS, runtimeId + ".json");
        // Returns null for a missing or empty manifest; malformed text throws JSONException from
        // the JSONObject constructor.
        if (data == null || data.isEmpty()) {
            return null;
        }
        return new JSONObject(data);
    }

    @Override
    public void deleteNotebookRuntimeManifest(String runtimeId) {
        try {
            if (PersistenceUtil.configItemExists(NOTEBOOK_RUNTIME_MANIFESTS, runtimeId + ".json", _blobStore)) {
                PersistenceUtil.removeConfigItem(NOTEBOOK_RUNTIME_MANIFESTS, runtimeId + ".json", _blobStore);
            }
        } catch (PersistenceException e) {
            throw new RuntimeException(e);
        }
    }

	@Override
	public TuringSystemConfig getTuringSystemConfig() {
		SystemPropertiesConfig props = getSystemPropertiesConfig();
		if (props != null)
			return new TuringSystemConfig(props.toJSON().toString());
		return null;
	}

	/**
	 * The item key comes from the DEFAULT_JUPYTER_NEW_NOTEBOOK admin property, the same key
	 * getDefaultNotebook reads, so both must resolve to the same value.
	 */
	public void putDefaultNotebook(JSONObject nb) throws AdminException {
		Args.checkForNull(nb);
        try {
            putStringObject(CONTAINER_SYSTEM_CONFIG_CONTAINER + DEFAULT_NOTEBOOKS, TuringAdminProperties.get("DEFAULT_JUPYTER_NEW_NOTEBOOK"), nb.toString());
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }

	/**
	 * Returns null when no default notebook is stored; malformed JSON is wrapped in
	 * AdminException.
	 */
	public JSONObject getDefaultNotebook() throws AdminException {
        try {
            String data = getStringObject(CONTAINER_SYSTEM_CONFIG_CONTAINER + DEFAULT_NOTEBOOKS, TuringAdminProperties.get("DEFAULT_JUPYTER_NEW_NOTEBOOK"));
            if (data == null || data.isEmpty()) {
                return null;
            }
            return new JSONObject(data);
        } catch (Exception e) {
            throw new AdminException(e);
        }
    }
}
