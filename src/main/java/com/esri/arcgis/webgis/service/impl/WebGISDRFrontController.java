/*
 * Carries out one disaster-recovery request. discover walks the admin APIs from the root
 * component, covering a portal's federated servers and each server's data stores, and registers
 * every component in order with add while building the configuration JSON from those same JSON
 * objects. run calls discover, prepares a staging folder under the shared folder, then gives each
 * component a part folder name and a backup mode. runComponents then runs the portal alone and the
 * remaining components in a thread pool. On export, the storage service packs the staging folder
 * with the configuration; on import, the package is unpacked first and findIncoming matches each
 * live component to its stored entry.
 */
package com.esri.arcgis.webgis.service.impl;

import com.esri.arcgis.webgis.BackupRestoreMode;
import com.esri.arcgis.webgis.ComponentType;
import com.esri.arcgis.webgis.Messages;
import com.esri.arcgis.webgis.ResponseStatus;
import com.esri.arcgis.webgis.WebGISComponent;
import com.esri.arcgis.webgis.WebGISConstants;
import com.esri.arcgis.webgis.WebGISException;
import com.esri.arcgis.webgis.WebGISRequestType;
import com.esri.arcgis.webgis.component.BaseComponent;
import com.esri.arcgis.webgis.component.DataStore;
import com.esri.arcgis.webgis.component.Portal;
import com.esri.arcgis.webgis.component.Server;
import com.esri.arcgis.webgis.component.service.impl.ComponentDRServiceFactory;
import com.esri.arcgis.webgis.storageservice.StorageManager;
import com.esri.arcgis.webgis.storageservice.StorageService;
import com.esri.arcgis.webgis.util.HttpUtil;
import com.esri.arcgis.webgis.util.ValidationUtil;
import com.esri.arcgis.webgis.util.WebGISUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one request: reads the WebGIS topology from the portal (or server) admin API, and for an
 * export or import validates it, runs every component's DR service and packs or unpacks the
 * backup through the storage service.
 */
public class WebGISDRFrontController {
    private static final Logger logger = LoggerFactory.getLogger(WebGISDRFrontController.class);

    private final WebGISDRRequest request;

    /** The components found, each with its config JSON (portal first). */
    private final List<WebGISComponent> components = new ArrayList<WebGISComponent>();
    /**
     * Keyed by the component object. The values are the same JSON objects placed into the config
     * tree, so the location and mode that run writes later appear in the config stored on export.
     * Both collections grow on each discover call.
     */
    private final Map<WebGISComponent, JSONObject> componentJSON = new HashMap<WebGISComponent, JSONObject>();

    public WebGISDRFrontController(WebGISDRRequest request) {
        this.request = request;
    }

    /**
     * A request type other than EXPORT or IMPORT only discovers and returns the configuration,
     * with no staging and no output file.
     */
    public JSONObject service(Path outputPath, String outputID) throws Exception {
        switch (request.getWebGISRequestType()) {
        case EXPORT:
            return run(WebGISRequestType.EXPORT, outputPath, outputID);
        case IMPORT:
            return run(WebGISRequestType.IMPORT, outputPath, outputID);
        default:
            return discover();
        }
    }

    /**
     * The configuration JSON: {"portals":[{...,"servers":[{...,"dataStores":[...]}]}]} for a
     * portal, {"servers":[{...,"dataStores":[...]}]} for a stand-alone server.
     */
    private JSONObject discover() throws Exception {
        WebGISComponent root = request.getWebGISComponent();
        // One token from the root's admin URL is reused for every later admin call, including
        // those to federated servers and their data stores.
        String token = root.getAdminToken(root.getAdminUrl());
        // The root is added first, so components begins with the portal, or with the server when
        // it stands alone.
        JSONObject rootJSON = add(root);
        if (root instanceof Portal) {
            Portal portal = (Portal) root;
            JSONArray servers = new JSONArray();
            JSONArray federated = adminCall(portal.getAdminUrl() + "/federation/servers", token, portal.getAdminUrl())
                    .optJSONArray(WebGISConstants.WEBGIS_SERVER_JSON_NAME);
            for (int i = 0; federated != null && i < federated.length(); i++) {
                JSONObject entry = federated.getJSONObject(i);
                // Federated servers are built with the portal's admin user and password, not with
                // credentials of their own.
                Server server = new Server.Builder(entry.optString(WebGISConstants.SERVER_ADMIN_URL_NAME),
                        entry.optString(WebGISConstants.PUBLIC_SERVER_URL_NAME), portal).adminUser(portal.getAdminUser())
                        .password(portal.getPassword()).id(entry.optString(WebGISConstants.SERVER_ID, null))
                        .serverFunction(entry.optString(WebGISConstants.SERVER_FUNCTION))
                        .hosted(entry.optBoolean(WebGISConstants.IS_HOSTED_SERVER)).build();
                JSONObject serverJSON = add(server);
                serverJSON.put(DataStore.getJSONName(), dataStores(server, token));
                servers.put(serverJSON);
            }
            rootJSON.put(Server.getJSONName(), servers);
        } else if (root instanceof Server) {
            rootJSON.put(DataStore.getJSONName(), dataStores((Server) root, token));
        }
        JSONObject config = new JSONObject();
        // The root's JSON goes into a one-element array under its type's JSON name, next to the
        // version.
        config.put(root.getComponentType().getJSONName(), new JSONArray().put(rootJSON));
        config.put(WebGISConstants.WEBGIS_VERSION, WebGISConstants.CURRENT_VERSION);
        return config;
    }

    private JSONArray dataStores(Server server, String token) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray stores = adminCall(server.getAdminUrl() + "/data/dataStores", token, server.getAdminUrl())
                .optJSONArray(DataStore.getJSONName());
        for (int i = 0; stores != null && i < stores.length(); i++) {
            JSONObject entry = stores.getJSONObject(i);
            String primary = null;
            JSONArray machines = entry.optJSONArray(WebGISConstants.DATASTORE_MACHINES);
            for (int m = 0; machines != null && m < machines.length(); m++) {
                JSONObject machine = machines.getJSONObject(m);
                // The first machine's URL is taken as a fallback, and any machine whose role
                // matches DATASTORE_ROLE_PRIMARY replaces it. For machines [A standby, B primary]
                // the URL is B's; with no machines the admin URL stays null.
                if (primary == null || WebGISConstants.DATASTORE_ROLE_PRIMARY.equalsIgnoreCase(
                        machine.optString(WebGISConstants.DATASTORE_ROLE_NAME))) {
                    primary = machine.optString(WebGISConstants.DATASTORE_ADMIN_URL_NAME);
                }
            }
            // Whether NoSQL and spatiotemporal data are included comes from the request, not from
            // the data store entry.
            DataStore dataStore = new DataStore.Builder(primary, server).id(entry.optString(WebGISConstants.DATASTORE_ID, null))
                    .storeTypes(DataStore.fromJSONStoreTypes(entry.optJSONArray(WebGISConstants.DATASTORE_STORE_TYPES)))
                    .includeNoSQLData(request.isIncludeNoSQLData()).includeSpatioTempData(request.isIncludeSpatioTempData())
                    .build();
            result.put(add(dataStore));
        }
        return result;
    }

    private JSONObject add(WebGISComponent component) throws Exception {
        JSONObject json = component.toJSON();
        components.add(component);
        componentJSON.put(component, json);
        return json;
    }

    private static JSONObject adminCall(String url, String token, String referer) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        form.put("f", "json");
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(WebGISConstants.X_ESRI_REQUEST_ID, WebGISConstants.RANDOM_REQUEST_ID);
        headers.put(WebGISConstants.X_ESRI_AUTHORIZATION_REQUEST_HEADER, "Bearer " + token);
        headers.put("Referer", referer);
        JSONObject reply = HttpUtil.httpPost(url, form, headers);
        // Any reply that has an error key aborts discovery, with the URL and the error message.
        if (reply.has("error")) {
            throw new WebGISException(Messages.NO_RESPONSE.getMessage(url) + " " + reply.getJSONObject("error").optString("message"));
        }
        return reply;
    }

    /**
     * Export: every component backs up into a staging folder under the shared folder, which is
     * then packed into the backup store. Import: the package is fetched and unpacked into a
     * staging folder, checked against the live site, and every component restores from its part.
     */
    private JSONObject run(WebGISRequestType type, Path outputPath, String outputID) throws Exception {
        long start = System.currentTimeMillis();
        BackupRestoreMode mode = request.getBackupRestoreMode();
        JSONObject config = discover();
        JSONObject storeJSON = ValidationUtil.validateStorageson(request.getWebGISBackupStore());
        ValidationUtil.validateDirectory(request.getSharedFolder());
        StorageService storage = StorageManager.getConnection(storeJSON);
        // The start time gives the staging folder its name and also names the output file when no
        // output ID is given.
        String stagingName = WebGISUtil.normalizeDate(new Date(start));
        File staging = new File(new File(request.getSharedFolder(), WebGISConstants.STAGING_FOLDER), stagingName);
        Files.createDirectories(staging.toPath());

        JSONObject incoming = null;
        JSONObject fetched = null;
        if (type == WebGISRequestType.EXPORT) {
            // On export, the store is checked with canPut before any component starts a backup.
            storage.canPut();
        } else {
            // On import, the package is fetched into the staging folder first, and its
            // configuration file, read as UTF-8, must pass validateWebGISInfo before any component
            // is touched.
            fetched = storage.getBackup(staging.getPath(), mode);
            String text = new String(Files.readAllBytes(new File(staging, WebGISConstants.WEBGIS_CONFIG_FILE).toPath()),
                    StandardCharsets.UTF_8);
            incoming = new JSONObject(text);
            ValidationUtil.validateWebGISInfo(incoming);
        }

        JSONArray results = new JSONArray();
        List<WebGISComponent> prepared = new ArrayList<WebGISComponent>();
        for (int i = 0; i < components.size(); i++) {
            WebGISComponent component = components.get(i);
            // The part folder is the product name, the delimiter and the component's index, e.g.
            // Portal, the delimiter and 0 for the first component; the index keeps two servers
            // with the same product name apart.
            String part = component.getProductName() + WebGISConstants.FILE_NAME_DELIMITER + i;
            long base = component.getBaseBackupTimeStamp(type);
            if (type == WebGISRequestType.IMPORT) {
                JSONObject match = findIncoming(incoming, component);
                if (match == null) {
                    throw new WebGISException(Messages.FAIL_GET_COMPONENT_INFO.getMessage(component.getProductName()));
                }
                // On import, the stored entry's location and timestamp replace the computed name
                // and base timestamp, so each component restores from the part recorded for it; a
                // live component with no stored match stops the run.
                part = match.optString(WebGISConstants.WEBGIS_LOCATION, part);
                base = match.optLong(WebGISConstants.WEBGIS_TIMESTAMP, base);
            }
            // After validation, the mode and base are set on the discovered component, and the
            // location and mode are written into its JSON inside config.
            ValidationUtil.validateComponentBackupRestoreModeAndTimeStamp(type, component.getProductName(), mode, base);
            ((BaseComponent) component).setBackupRestoreMode(mode, base);
            componentJSON.get(component).put(WebGISConstants.WEBGIS_LOCATION, part);
            componentJSON.get(component).put(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE, mode.name());
            // Each component runs as a copy whose backup location points at its part folder under
            // staging, while components keeps the discovered objects.
            prepared.add(component.updateBackupLocation(new File(staging, part).getPath()));
        }
        boolean success = runComponents(prepared, type, results);

        JSONObject result = new JSONObject();
        result.put(WebGISConstants.WEBGIS_OPERATION, type == WebGISRequestType.EXPORT ? WebGISConstants.OPERATION_BACKUP
                : WebGISConstants.OPERATION_RESTORE);
        result.put(WebGISConstants.WEBGIS_RESULTS, results);
        // Packing happens only when every component succeeded; after a failed export, putBackup is
        // never called and no output is reported.
        if (type == WebGISRequestType.EXPORT && success) {
            config.put(WebGISConstants.WEBGIS_BACKUP_RESTORE_MODE, mode.name());
            JSONObject stored = storage.putBackup(staging.getPath(), config, mode);
            result.put(WebGISConstants.WEBGIS_OUTPUT, stored);
            // an empty reply means the config could not be stored, so nothing was packed
            success = stored.length() > 0 && !ResponseStatus.failure.getName().equals(stored.optString(WebGISConstants.WEBGIS_STATUS));
        } else if (fetched != null) {
            result.put(WebGISConstants.WEBGIS_OUTPUT, fetched);
        }
        result.put(WebGISConstants.WEBGIS_STATUS, success ? ResponseStatus.success.getName() : ResponseStatus.failure.getName());
        result.put(WebGISConstants.WEBGIS_TOTAL_TIME, WebGISUtil.getExecutionTime(start, null, null));
        if (outputID != null) {
            result.put(WebGISConstants.WEBGIS_OUTPUT_ID, outputID);
        }
        // Given an output path, the result is also written as indented JSON to outputID.json, or
        // to the staging name plus .json when there is no ID.
        if (outputPath != null) {
            Files.createDirectories(outputPath);
            String name = (outputID == null ? stagingName : outputID) + ".json";
            Files.write(outputPath.resolve(name), result.toString(2).getBytes(StandardCharsets.UTF_8));
        }
        return result;
    }

    /** The incoming component of the same type and mapping URL (host compared). */
    private static JSONObject findIncoming(JSONObject json, WebGISComponent live) throws Exception {
        // Searches depth first through every array-valued key of the stored configuration, nested
        // servers and data stores included. The first entry with the same component type name and
        // a URL that isSameUrl accepts against the live mapping URL wins.
        for (String key : json.keySet()) {
            JSONArray array = json.optJSONArray(key);
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                // The entry's url key is preferred, with its admin URL key as the fallback.
                String url = entry.optString(WebGISConstants.WEBGIS_URL, entry.optString(WebGISConstants.WEBGIS_ADMINURL));
                if (live.getComponentType().getName().equals(entry.optString(WebGISConstants.WEBGIS_COMPONENT_TYPE))
                        && ValidationUtil.isSameUrl(url, live.getMappingUrl())) {
                    return entry;
                }
                JSONObject nested = findIncoming(entry, live);
                if (nested != null) {
                    return nested;
                }
            }
        }
        return null;
    }

    /** The portal first, then the other components side by side (NUM_THREADS at a time). */
    private static boolean runComponents(List<WebGISComponent> list, WebGISRequestType type, JSONArray results) throws Exception {
        boolean success = true;
        List<WebGISComponent> others = new ArrayList<WebGISComponent>(list);
        // When the portal leads the list, it runs alone and finishes before any other component
        // starts.
        if (!others.isEmpty() && others.get(0).getComponentType() == ComponentType.PORTAL) {
            success = collect(runOne(others.remove(0), type), results);
        }
        ExecutorService pool = Executors.newFixedThreadPool(WebGISConstants.NUM_THREADS);
        try {
            List<Future<JSONObject>> futures = new ArrayList<Future<JSONObject>>();
            for (WebGISComponent component : others) {
                // The remaining components run at most NUM_THREADS at a time.
                futures.add(pool.submit(() -> runOne(component, type)));
            }
            // Futures are read in submission order, so results keep the components' order, and &=
            // still collects every result after a failure. An exception from a component surfaces
            // through get and leaves the method once the pool is shut down.
            for (Future<JSONObject> future : futures) {
                success &= collect(future.get(), results);
            }
        } finally {
            pool.shutdown();
        }
        return success;
    }

    /**
     * The service's own type and URL fields are overwritten with the component's type name and
     * mapping URL, replacing for example the public URL that DataStoreDRService stored.
     */
    private static JSONObject runOne(WebGISComponent component, WebGISRequestType type) throws Exception {
        JSONObject result = type == WebGISRequestType.EXPORT ? ComponentDRServiceFactory.getInstance(component).exportSite()
                : ComponentDRServiceFactory.getInstance(component).importSite();
        result.put(WebGISConstants.WEBGIS_COMPONENT_TYPE, component.getComponentType().getName());
        result.put(WebGISConstants.WEBGIS_URL, component.getMappingUrl());
        return result;
    }

    /**
     * Any status other than failure, including no status at all, counts as success.
     */
    private static boolean collect(JSONObject result, JSONArray results) {
        results.put(result);
        return !ResponseStatus.failure.getName().equals(result.optString(WebGISConstants.WEBGIS_STATUS));
    }
}
