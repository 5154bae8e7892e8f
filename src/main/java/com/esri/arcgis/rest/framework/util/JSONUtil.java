package com.esri.arcgis.rest.framework.util;

import com.esri.arcgis.discovery.util.HTMLInputFilter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JSONUtil {

    /**
     * Creates a Map from the specified JSONObject.
     *
     * @param json JSON object to be converted to map
     * @return map representation of the JSONObject
     */
    public static Map<String,String> toMap(JSONObject json) {
        Map<String,String> map = new HashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = null;
            if (!json.isNull(key)) {
                value = json.get(key).toString();
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Creates a Map<String,String> from the specified map, keeping only the entries with string values.
     *
     * @param mapOfObjects map to be converted
     * @return map of the string entries
     */
    public static Map<String,String> toMapOfStrings(Map<String,Object> mapOfObjects){
        Map<String,String> map = new HashMap<>();
        if (mapOfObjects == null) {
            return map;
        }
        for (String key : mapOfObjects.keySet()){
            if (mapOfObjects.get(key) instanceof String){
                map.put(key, (String)mapOfObjects.get(key));
            }
        }
        return map;
    }

    /**
     * Removes unnecessary spaces in JSON string
     *
     * @param json a JSON
     * @return a JSON string without unnecessary spaces
     */
    public static String removeUnnecessarySpacesInJsonString(String json) {
        JSONObject jsonObject = new JSONObject(json);
        return jsonObject.toString();
    }

    /**
     * Converts a collection of Strings to a JSONArray of Strings. Null returns a JSONArray of length 0.
     *
     * @param coll collection of string
     * @return JSONArray of the same elements in the collection
     */
    public static JSONArray toStringJsonArray(Collection<? extends String> coll) {
        if (coll == null) {
            return new JSONArray();
        } else {
            JSONArray jsonArray = new JSONArray();
            for (String elem : coll) {
                jsonArray.put(elem);
            }
            return jsonArray;
        }
    }

    /**
     * Converts a JSONArray of Strings to a Collection of Strings.  A null JSONObject returns an empty list
     *
     * @param jsonArray to be converted to a collection
     * @return collection of strings
     */
    public static Collection<String> fromStringJsonArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        int len = jsonArray.length();
        Collection<String> coll = new LinkedList<>();
        for (int i=0; i < len; i++) {
            coll.add(jsonArray.getString(i));
        }
        return coll;
    }

    /**
     * Converts a JSONArray to a List of Strings.  A null JSONObject returns an empty list
     *
     * @param jsonArray to be converted to a collection
     * @return List of strings
     */
    public static List<String> getListFromJsonArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        int len = jsonArray.length();
        List<String> list = new LinkedList<>();
        for (int i=0; i < len;i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }

    /**
     * Formats the JSONArray with delimiter
     *
     * @param jsonArray a JSON array
     * @param delimiter for a comma
     * @return a string of JsonArray elements separated by comma
     */
    public static String formatArray(JSONArray jsonArray, String delimiter){

        String val="";

        if(jsonArray!=null && jsonArray.length()>0){

            for (int i = 0; i < jsonArray.length(); i++) {

                val=val+jsonArray.get(i)+delimiter;

            }

            if (val.length() > 0 && val.endsWith(delimiter)){
                val=val.substring(0, val.length()-delimiter.length());
            }

        }

        return val;
    }


    public static JSONArray convertStringArrayToJsonArray(String[] strArray){

        if (strArray == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();

        for (String str : strArray) {
            if(str!=null && str.trim().length()>0) {
                jsonArray.put(str.trim());
            }
        }

        return jsonArray;
    }

    public static String[] convertJsonArraytoStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] arr = new String[array.length()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = array.optString(i);
        }
        return arr;
    }

    /**
     * Creates a Set of strings representing a JSON array of strings.
     * A null JSON object creates an empty set.
     *
     * @param jsonArray of string to convert to a set
     * @return JSONArray
     */
    public static Set<String> toSet(JSONArray jsonArray) {
        Set<String> result = new HashSet<>();
        if ((jsonArray != null) && !jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.length(); i++) {
                result.add(jsonArray.getString(i));
            }
        }
        return result;
    }

    /**
     * Converts a collection to a JSON array. Null returns a JSON array of length 0.
     *
     * @param coll collection
     * @return jsonArray
     */
    public static JSONArray toJsonArray(Collection<?> coll) {
        JSONArray jarray = new JSONArray();
        if (coll == null) {
            return jarray;
        }
        for (Object obj: coll) {
            jarray.put(obj);
        }
        return jarray;
    }

    /**
     * Gets boolean property value if it exists in the specified JSON object else returns false.
     * @param obj JSON object to check for property
     * @param name property name
     * @return property value if it exists in the specified JSON object else returns false
     */
    public static boolean getBooleanProperty(JSONObject obj, String name) {
        if (obj.has(name)) {
            return obj.getBoolean(name);
        } else {
            return false;
        }
    }

    /**
     * Gets int property value if it exists in the specified JSON object else returns -1
     * @param obj JSON object to check for property
     * @param name property name
     * @return property value if it exists in the specified JSON object else returns -1
     */
    public static int getIntProperty(JSONObject obj, String name) {
        if (obj.has(name)) {
            return obj.getInt(name);
        } else {
            return -1;
        }
    }

    /**
     * Gets long property value if it exists in the specified JSON object else returns -1
     * @param obj JSON object to check for property
     * @param name property name
     * @return property value if it exists in the specified JSON object else returns -1
     */
    public static long getLongProperty(JSONObject obj, String name) {
        if (obj.has(name)) {
            return obj.getLong(name);
        } else {
            return -1;
        }
    }

    /**
     * Gets string property value if it exists in the specified JSON object else returns ""
     * @param obj JSON object to check for property
     * @param name property name
     * @return property value if it exists in the specified JSON object else returns ""
     */
    public static String getStringProperty(JSONObject obj, String name) {
        if (obj.has(name)) {
            return obj.getString(name);
        } else {
            return "";
        }
    }

    /**
     *
     * Merge 2 JSON object so that properties can be added and overwritten.
     * returns a merged JSON object, or null if both are null or empty.
     *
     * @param obj1
     * @param obj2
     * @return a merged JSON object
     */
    public static JSONObject mergeJsonOrdered(JSONObject obj1, JSONObject obj2) {
        if ( (obj1 != null && obj1.length() != 0) || (obj2 != null && obj2.length() != 0) ) {
            Map<String,Object> Obj1Map = JSONUtil.toOrderedMap(obj1);
            Map<String,Object> Obj2Map = JSONUtil.toOrderedMap(obj2);
            Obj1Map.putAll(Obj2Map);
            return new JSONObject(Obj1Map);
        }
        return null;
    }

    /**
     * Creates a Map from the specified JSONObject.
     *
     * @param json JSON object to be converted to map
     * @return map representation of the JSONObject
     */
    public static Map<String, Object> toOrderedMap(JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (json == null) {
            return map;
        }
        Iterator<String> iter = json.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = json.get(key);
            map.put(key, value);
        }
        return map;
    }


    /**
     * Gets the value at a dot-separated path of keys, or null if any part of the path is missing.
     *
     * @param jsonObject JSON object to search
     * @param jsonPath dot-separated path of keys
     * @return the value at the path, or null
     */
    public static Object getUsingJsonPath(JSONObject jsonObject, String jsonPath) {

        if (jsonObject == null || jsonPath == null) {
            return null;
        }

        String[] parts =  jsonPath.split("\\.");
        Object o = jsonObject;
        for (String part : parts) {
            if ((o instanceof JSONObject) == false) {
                return null;
            }
            if (((JSONObject)o).has(part) == false) {
                return null;
            }
            o = ((JSONObject)o).get(part);
        }
        return o;
    }

    /**
     * converts HashMap to JSON
     *
     * @param selectorLabels, string String map
     * @return JSONObject string final JSON
     */
    public static JSONObject convertHashMapToJSONObject(Map<String,String> selectorLabels) {
        JSONObject selectorJson = new JSONObject();
        for (Map.Entry<String, String > label : selectorLabels.entrySet()) {

            String key = label.getKey();
            String value = label.getValue();
            selectorJson.putOpt(key, value);
        }
        return selectorJson;
    }

    /**
     * This method is used to check if the given string represents a Valid JSON
     *
     * @param str
     * @return
     */
    public static boolean isValidJson(String str) {

        if(StringUtils.isEmpty(str)) return false;
        try {

            new JSONObject(str);
        } catch (JSONException ex) {

            return false;
        }
        return true;

    }

    /***
     * This method is used to check if given element exists in JsonArray
     *
     * @param jsonArray
     * @param elementToSearch
     * @return
     */
    public static boolean isEntryPresentInJsonArray(JSONArray jsonArray, Object elementToSearch) {
        boolean found = false;

        if (jsonArray == null || elementToSearch == null) {
            return found;
        }
        for (int i=0; i<jsonArray.length(); i++) {
            if (jsonArray.get(i).equals(elementToSearch)) {
                found = true;
                break;
            }
        }

        return found;
    }

    private JSONUtil() {
    }

    /**
     * Finds the first nested JSONObject within a JSONArray based on a predicate.
     *
     * @param jsonArray the JSON array to search
     * @param predicate the predicate to test each object
     * @return the matching JSONObject (first nested JSON object), or null if not found
     */
    public static JSONObject findObjectInJSONArray(JSONArray jsonArray, Predicate<JSONObject> predicate) {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null && predicate.test(jsonObject)) {
                return jsonObject;
            }
        }
        return null;
    }

    public static Object filterObject(Object o, HTMLInputFilter vFilter, List<String> whitelist) {
        if (o instanceof String) return vFilter.filter((String)o);

        if (o instanceof  JSONObject){
            JSONObject newJson = new JSONObject();
            JSONObject obj = (JSONObject)o;
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                if(whitelist!=null && whitelist.contains(key)){
                    newJson.put(key, obj.get(key));
                }
                else{
                    newJson.put(key, filterObject(obj.get(key), vFilter, whitelist));
                }
            }
            return newJson;
        }

        if (o instanceof JSONArray) {

            JSONArray ar = (JSONArray) o;

            for (int i = 0; i < ar.length(); i++) {
                ar.put(i, filterObject(ar.get(i), vFilter,whitelist));
            }
            return ar;

        }
        return o;
    }


}
