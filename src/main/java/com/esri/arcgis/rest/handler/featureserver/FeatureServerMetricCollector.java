/*
 * Records, for each portal item id, when the latest successful add, update, delete or synchronize
 * edit happened, and reports it as JSON. The edits are read from feature service edit responses.
 * All state lives in one static map from item id to an operation-to-timestamp map, and
 * recordEdits, toJSON and resetFeatureServiceEditMap lock on the class while using it. Recording
 * and reporting stay off unless the environment variable ENABLE_FEATURE_SERVER_METRICS is "true",
 * ignoring case, when the class loads. recordEdits looks at the first non-blank character of the
 * body to choose between array parsing and object parsing.
 */
package com.esri.arcgis.rest.handler.featureserver;

import com.esri.arcgis.rest.server.AGSResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class collects Feature Server Edit Metrics
 *
 */

public class FeatureServerMetricCollector {
	
	public static final String JSON_KEY_ADD ="add";
	public static final String JSON_KEY_UPDATE ="update";
	public static final String JSON_KEY_DELETE ="delete";
	public static final String JSON_KEY_SYNCHRONIZE ="synchronize";
	public static final String JSON_KEY_ITEMS ="items";
	public static final String JSON_KEY_ADD_RESULTS ="addResults";
	public static final String JSON_KEY_UPDATE_RESULTS ="updateResults";
	public static final String JSON_KEY_DELETE_RESULTS ="deleteResults";
	public static final String JSON_KEY_STATUS_URL ="statusUrl";
	public static final String JSON_KEY_SUCCESS ="success";
	/**
	 * Inner keys are "add", "update", "delete" or "synchronize", and each value is the epoch
	 * milliseconds at which that operation last succeeded for the item.
	 */
	private static Map<String,Map<String, Long>> featureServiceEditMap = new HashMap<>();
	
	private static boolean isFeatureServerMetricsEnabled = false;
	
	static {
		// Read only once, during class initialisation, so changing the variable later has no
		// effect; any value other than true or false, ignoring case, leaves metrics off.
		String envVar = System.getenv("ENABLE_FEATURE_SERVER_METRICS");
		if(null != envVar && !envVar.isEmpty()) {
			if(envVar.equalsIgnoreCase("true")) {
				isFeatureServerMetricsEnabled = true;
			} else if(envVar.equalsIgnoreCase("false")) {
				isFeatureServerMetricsEnabled = false;
			}
		}
	}
	
	/**
	 * Does nothing when metrics are off or either argument is null.
	 */
	public static synchronized void recordEdits(AGSResponse agsResponse, String portalItemId) {
		if(isFeatureServerMetricsEnabled && agsResponse != null && portalItemId != null){
			// service-level applyEdits answers an array of per-layer results
			byte[] body = agsResponse.getResponse();
			// Decodes the whole body to peek at its first character: "  [{...}]" takes the array
			// path, while "{...}" or an empty body takes the object path.
			if (body != null && new String(body, java.nio.charset.StandardCharsets.UTF_8).trim().startsWith("[")) {
				processResponseJsonArray(agsResponse.toResponseJSONArray(), portalItemId);
			} else {
				processResponseJson(agsResponse.toResponseJson(), portalItemId);
			}
		}
	}
	
	/**
	 * Each element holds one layer's results, so with several layers an operation is stamped
	 * whenever it succeeded in at least one layer, and each later layer overwrites the time.
	 */
	private static void processResponseJsonArray(JSONArray responseJsonArray, String portalItemId){
		if (null!= responseJsonArray && responseJsonArray.length()>0) {
			for (int i=0; i<responseJsonArray.length();i++){
				JSONObject result = responseJsonArray.getJSONObject(i);
				if (result != null){
					updateFeatureServiceMap(result, JSON_KEY_ADD_RESULTS, JSON_KEY_ADD, portalItemId);
					updateFeatureServiceMap(result, JSON_KEY_UPDATE_RESULTS, JSON_KEY_UPDATE, portalItemId);
					updateFeatureServiceMap(result, JSON_KEY_DELETE_RESULTS, JSON_KEY_DELETE, portalItemId);
				}
			}
		}
	}
	
	private static void processResponseJson(JSONObject responseJson, String portalItemId) {
		if(null != responseJson && responseJson.length() > 0) {
			// A response carrying statusUrl is recorded only as a synchronize time, and none of
			// its add, update or delete results are examined.
			if(responseJson.has(JSON_KEY_STATUS_URL) && responseJson.get(JSON_KEY_STATUS_URL) !=null) {
				Date now = new Date();
				Map<String, Long> operationsMap = featureServiceEditMap.get(portalItemId);
				if(null == operationsMap) {
					operationsMap = new HashMap<>();
					operationsMap.put(JSON_KEY_SYNCHRONIZE, now.getTime());
					featureServiceEditMap.put(portalItemId, operationsMap);
				} else {
					operationsMap.put(JSON_KEY_SYNCHRONIZE, now.getTime());
				}
			} else {
				updateFeatureServiceMap(responseJson, JSON_KEY_ADD_RESULTS, JSON_KEY_ADD, portalItemId);
				updateFeatureServiceMap(responseJson, JSON_KEY_UPDATE_RESULTS, JSON_KEY_UPDATE, portalItemId);
				updateFeatureServiceMap(responseJson, JSON_KEY_DELETE_RESULTS, JSON_KEY_DELETE, portalItemId);
			}
		}
	}
	
	/**
	 * Stamps the operation with the current time if any entry in the named result array has
	 * success true, then returns at the first success. For example, addResults
	 * [{success:false},{success:true}] stamps "add" once, and entries without a success key are
	 * skipped.
	 */
	private static void updateFeatureServiceMap(final JSONObject jsonObject, final String resultOperation, final String operation, final String portalItemId) {
		if(jsonObject.has(resultOperation)) {
			JSONArray resultArray = jsonObject.getJSONArray(resultOperation);
			if(null!= resultArray && resultArray.length()>0) {
				for(int j=0; j<resultArray.length();j++) {
					JSONObject resultJson = resultArray.getJSONObject(j);
					if(null!= resultJson && resultJson.has(JSON_KEY_SUCCESS)) {
						if(resultJson.getBoolean(JSON_KEY_SUCCESS)) {
							Date now = new Date();
							Map<String, Long> operationsMap = featureServiceEditMap.get(portalItemId);
							if(null == operationsMap) {
								operationsMap = new HashMap<>();
								operationsMap.put(operation, now.getTime());
								featureServiceEditMap.put(portalItemId, operationsMap);
							} else {
								operationsMap.put(operation, now.getTime());
							}
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Produces {"items":[id1,id2],"id1":{"add":millis,...},...}, and an empty object when metrics
	 * are off or nothing has been recorded.
	 */
	public static synchronized JSONObject toJSON() {
		JSONObject j = new JSONObject();
		if (isFeatureServerMetricsEnabled) {
			JSONArray itemsArray = new JSONArray();
			for( String portalItemId : featureServiceEditMap.keySet() ) {
				itemsArray.put(portalItemId);
				JSONObject itemJson = new JSONObject();
				Set<String> operations = featureServiceEditMap.get(portalItemId).keySet();
				Map<String, Long> operationsMap = featureServiceEditMap.get(portalItemId);
				if(null != operations && null!= operationsMap) {
					for(String operation : operations) {
						itemJson.put(operation, operationsMap.get(operation));
					}
				}
				j.put(JSON_KEY_ITEMS, itemsArray);
				j.put(portalItemId, itemJson);
			}
		}
		return j;
	}

	/**
	 * Installs a new map instead of clearing the old one, so a reference obtained earlier from
	 * getFeatureServiceEditMap keeps the old entries.
	 */
	public static synchronized void resetFeatureServiceEditMap(){
		featureServiceEditMap = new HashMap<>();

	}

	/**
	 * Returns the live map, not a copy, and does not take the class lock.
	 */
	public static Map<String, Map<String, Long>> getFeatureServiceEditMap() {
		return featureServiceEditMap;
	}
}
