package com.esri.arcgis.rest.server.util;

import com.esri.arcgis.rest.server.ClientException;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.cache.Cache;
import com.esri.arcgis.rest.server.cache.CacheFactory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ClientUtil {

	private static Logger logger = Logger.getLogger("arcgis.handlers.rest");

	public static Logger logger() {
		return logger;
	}

	public static void setLogger(Logger logger) {
		ClientUtil.logger = logger;
	}

	public static boolean isJsonString(String json) {
		// Only the outer braces are checked, and (?s) lets the body span lines: "{ x }" is true,
		// "[1]" is false.
		return json != null && json.matches("(?s)^\\s*\\{.*\\}\\s*$");
	}

	/**
	 * Checks whether the value passed in is null or the json null object
	 */
	public static boolean isJSONNull(Object obj) {

		if ((obj == null) || (obj == JSONObject.NULL)) {
			return true;
		}
		return false;
	}

	/**
	 * if the default is true, all string values that are not "false" regardless
	 * of case are considered true; otherwise only "true" regardless of case is
	 */
	public static boolean bool(String val, boolean defaultVal) {
		// A null val is true when the default is true and false otherwise.
		if (defaultVal)
			return !"false".equalsIgnoreCase(val);
		else
			return "true".equalsIgnoreCase(val);
	}

	public static boolean bool(Boolean val, boolean defaultVal) {
		return val == null ? defaultVal : val.booleanValue();
	}

	public static <T> boolean isEmptyArray(T[] arr) {
		return arr == null || arr.length <= 0;
	}

	public static <T> boolean isEmptyCollection(Collection<T> coll) {
		return coll == null || coll.size() <= 0;
	}

	public static <T> boolean isEmptyJSONArray(JSONArray arr) {
		return arr == null || arr.length() <= 0;
	}

	public static boolean isEmptyString(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static JSONArray intToJsonArray(int[] ints) {
		if (ints == null)
			return null;
		JSONArray jArray = new JSONArray();
		for (int i : ints) {
			// Ints are stored as doubles, e.g. 3 becomes 3.0.
			jArray.put((double) i);
		}
		return jArray;
	}

	public final static DatatypeFactory dfact;
	private static final SimpleDateFormat dateFormatter;
	static {
		try {
			dfact = DatatypeFactory.newInstance();
			dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss z");
			dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		} catch (Exception e) {
			// Failing here leaves the class unusable, since every use of it throws.
			throw new Error("Unable to create DatatypeFactory.", e);
		}
	}

	/**
	 * This is example of basic "pass thru cache" pattern. In this
	 * implementation of it an existing cache (possibly a distributed cache) is
	 * shared between several servers. This will prevent every server that uses
	 * the same cache from having to repeat the work for each request. Within
	 * this server only one thread per cache key is in the creating code at any
	 * one time, preventing unnecessary work when multiple threads on the
	 * current instance are requesting the same cached object.
	 * 
	 */

	private static final Map<String, Object> locksTable = new ConcurrentHashMap<String, Object>();

	@SuppressWarnings("unchecked")
	public static <T> T passThruCache(String key, Callable<T> callIfNotFound) {

		if (key == null) {
			throw new NullPointerException("key");
		}

		Cache cache = CacheFactory.getCache();
		// Fast path without locking: a cache hit returns at once.
		T value = (T) cache.get(key);

		if (value != null) {
			// object was found in the cache
			return value;
		}

		// object was not found in cache, try synchronizing on
		// a lock object that is shared by only those threads
		// that want to get the object with the same cache
		// key
		Object lock = null;

		// The per-key lock is created under the table lock, so threads missing the same key always
		// share one lock object. Entries are never removed from the table.
		synchronized (locksTable) {
			lock = locksTable.get(key);
			if (lock == null) {
				lock = new Object();
				// tell lock to all clients that want to make the
				// call that will create this object
				locksTable.put(key, lock);
			}
		}

		// sync making calls for the blessed object created
		// above that is shared by just those threads making
		// calls to create the same object
		synchronized (lock) {

			// only one thread will be in here at a time
			value = (T) cache.get(key);

			// Check again after taking the lock: a thread that waited here finds the value stored
			// by the first thread and skips the call.
			if (value != null) {
				// object was found in the cache
				return value;
			}

			// Runtime exceptions pass through unchanged, while checked ones are wrapped with the
			// key. Nothing is cached on failure, so the next request retries.
			try {
				// still not there go FETCH IT!
				value = callIfNotFound.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new ClientException("Error creating object to be cached: " + key, e);
			}

			// A callable that returns null runs again on every request.
			if (value != null) {
				// don't cache null values
				cache.put(key, value);
			}

			return value;
		}
	}

	public static String toString(Object obj) {
		return obj == null ? null : obj.toString();
	}

	public static String toDateString(Long utcTime) {

		// Zero is treated like null. The Object overload below formats a zero instead.
		if (utcTime == null || utcTime == 0) {
			return null;
		} else {
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(utcTime.longValue());
			synchronized (dateFormatter) {
				return dateFormatter.format(calendar.getTime());
			}
		}
	}

	public static String toDateString(Object utcTime) {

		if (utcTime == null) {
			return null;
		}

		try {
			// A value whose text is not a long, such as "abc", yields null.
			Long utc = Long.parseLong(utcTime.toString());
			Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(utc);
			synchronized (dateFormatter) {
				return dateFormatter.format(calendar.getTime());
			}
		} catch (NumberFormatException ignore) {
			return null;
		}
	}

	public static String getFullyQualifiedServiceName(String folderName, String serviceName) {

		StringBuilder fqName = new StringBuilder();
		// ("folder", "svc") gives "folder/svc". A null or blank folder gives "svc".
		if (!isEmptyString(folderName)) {
			fqName.append(folderName).append("/");
		}
		fqName.append(serviceName);

		return fqName.toString();
	}

	public static void throwNPEIfNull(Object object) {
		if (object == null) {
			throw new NullPointerException("Null parameter");
		}
	}

	public static void throwNPEIfNull(Object first, Object... rest) {

		if (first == null) {
			throw new NullPointerException("Null parameter");
		}

		for (Object obj : rest) {
			if (obj == null) {
				throw new NullPointerException("Null parameter");
			}
		}
	}

	/**
	 * Given a JSONArray extract the "contents" sub JSON object of each item
	 * 
	 * @param collection
	 *            A JSONArray to extract the content from
	 * @return A JSONArray of the JSON content objects.
	 */
	public static JSONArray toCollectionContentArray(JSONArray collection) {

		JSONArray contentArray = new JSONArray();
		final int length = (collection == null ? 0 : collection.length());
		for (int i = 0; i < length; i++) {
			JSONObject element = collection.optJSONObject(i);
			if (element == null)
				continue;
			JSONObject content = element.optJSONObject("contents");
			if (content != null) {
				contentArray.put(content);
			}
		}

		return contentArray;

	}

	public static String getImageMimeType(String imageFormat) {

		// Basic definitions
		if (isEmptyString(imageFormat)) {
			return "application/octet-stream";
		}

		// matches needs the whole string and ignores case: "JPG" matches, "jpg2" does not.
		if (imageFormat.matches("(?i)ai")) {
			return "application/postscript";
		}
		if (imageFormat.matches("(?i)bmp")) {
			return "image/bmp";
		}
		if (imageFormat.matches("(?i)gif")) {
			return "image/gif";
		}
		if (imageFormat.matches("(?i)(jpg|jpeg)")) {
			return "image/jpeg";
		}
		// "jpgpng" names no single image type, so null is returned.
		if (imageFormat.matches("(?i)(jpgpng)")) {
			return null;
		}
		if (imageFormat.matches("(?i)pdf")) {
			return "application/pdf";
		}
		// "png" with optional trailing digits matches, e.g. "png8" or "PNG32".
		if (imageFormat.matches("(?i)png(\\d*?)")) {
			return "image/png";
		}
		if (imageFormat.matches("(?i)ps")) {
			return "application/postscript";
		}
		if (imageFormat.matches("(?i)svg")) {
			return "image/svg+xml";
		}
		if (imageFormat.matches("(?i)(tif|tiff)")) {
			return "image/tiff";
		}

		return "application/octet-stream";
	}

	/**
	 * Gets the true service name by stripping off everything up to and
	 * including the first "/".
	 */
	public static String getTrueServiceName(String serviceName) {
		// The name is cut at the first slash: "a/b/c" gives "b/c". splitServiceName below cuts at
		// the last slash instead.
		if ((serviceName != null) && (serviceName.contains("/"))) {
			return serviceName.substring(serviceName.indexOf("/") + 1);
		} else {
			return serviceName;
		}
	}

	/**
	 * this function only splits a service name into its folder name and name
	 * parts
	 */
	public static String[] splitServiceName(String serviceName) {
		// serviceName must not be null. "a/b/c" gives ["a/b", "c"], and a name with no slash gives
		// a null folder.
		int index = serviceName.lastIndexOf("/");
		return (index < 0) ? new String[] { null, serviceName }
				: new String[] { serviceName.substring(0, index), serviceName.substring(index + 1) };
	}

	/* Get logged in username */
	public static String getLoggedInUsername(UserRoles userRoles) {

		String username = "";
		if (userRoles != null) {
			username = userRoles.getUserName();
			if (!ClientUtil.isEmptyString(username)) {
				// "x::user::app" gives "user". A name without "::" is returned unchanged, and null
				// userRoles gives "".
				String[] s = username.split("::");
				if ((s != null) && (s.length >= 2))
					username = s[1];
			}
		}
		return username;
	}

	/* Get logged in username */
	public static String getLoggedInUsername(String username) {

		if (!ClientUtil.isEmptyString(username)) {
			String[] s = username.split("::");
			if ((s != null) && (s.length >= 2))
				return s[1];

		}
		return username;
	}

	/**
	 * This function returns the appId, the third "::" separated part of the
	 * username provided, or null.
	 */
	public static String getAppIdInUsername(String username) {

		if (!ClientUtil.isEmptyString(username)) {
			String[] s = username.split("::");
			// "x::user::app" gives "app". Fewer than three parts give null.
			if ((s != null) && (s.length >= 3))
				return s[2];

		}
		return null;
	}

	/**
	 * This function returns the items of the array in a single string, comma
	 * separated
	 */
	public static String jsonArrayToCSV(JSONArray array, String returnIfNullOrEmpty) {
		int len = (array == null ? 0 : array.length());
		if (len == 0)
			return returnIfNullOrEmpty;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < len; i++) {
			// [1, "a"] gives "1, a": the separator is a comma plus a space.
			sb.append((i > 0 ? ", " : "") + array.opt(i));
		}
		return sb.toString();
	}

	/**
	 * Map a list of item of type I to a list of item of type O
	 * <p>
	 * <b>Example:</b><br>
	 * List<ComparisonDTO> dtoList = ClientUtil.map(compList, new
	 * ClientUtil.ListMapper<ComparisonBean, ComparisonDTO>() { public
	 * ComparisonDTO map(ComparisonBean inp){ return doGetDTO(inp); } });
	 * </p>
	 * 
	 * @param origList
	 *            Original list that needs to be converted to new list
	 * 
	 * @return List of new objects of target type
	 */

	public static <I, O> List<O> map(final List<I> origList, final ListMapper<I, O> mapper) {
		final List<O> newList = new ArrayList<O>();
		// origList must not be null. Order is kept.
		for (I origItem : origList) {
			newList.add(mapper.map(origItem));
		}
		return newList;
	}

	public interface ListMapper<I, O> {
		public O map(I origItem);
	}

	public static void clearPassThruCache(String key) {

		if (key == null) {
			throw new NullPointerException("key");
		}

		Cache cache = CacheFactory.getCache();

		Object lock = null;

		// This uses the same per-key lock as passThruCache, so a clear waits for a build in
		// progress, and a build that starts afterwards sees the cleared cache.
		synchronized (locksTable) {
			lock = locksTable.get(key);
			if (lock == null) {
				lock = new Object();
				// tell lock to all clients that want to make the
				// call that will create this object
				locksTable.put(key, lock);
			}
		}

		// sync on the lock object shared by the threads
		// working with the same cache key
		synchronized (lock) {

			try {
				logger().finest("Clearing cache for " + key);
				cache.clear(key);
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new ClientException("Error clearing cache for the: " + key, e);
			}
		}
	}

	/**
	 * This method updates the currentVersion in services json response
	 * 
	 * @param ja
	 */
	public static void updateCurrentVersion(JSONArray ja) {

		if (ja == null)
			return;
		for (int i = 0; i < (ja.length()); i++) {
			// Every element must be a JSONObject, since getJSONObject throws otherwise.
			JSONObject jo = ja.getJSONObject(i);
			updateCurrentVersion(jo);
		}
	}

	/**
	 * 
	 * Updates the current version in service description JSON
	 * 
	 * @param jo
	 */
	public static void updateCurrentVersion(JSONObject jo) {

		if (jo == null)
			return;

		// optDouble gives NaN when the key is absent or not numeric, and NaN > 0 is false, so the
		// key is left alone. A numeric string such as "11.1" is stored back as the number 11.1.
		double d = jo.optDouble("currentVersion");
		if (d > 0)
			jo.put("currentVersion", d);
	}
}
