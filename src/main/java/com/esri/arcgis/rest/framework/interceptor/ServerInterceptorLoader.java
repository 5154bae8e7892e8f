/*
 * Loads enterprise interceptors from folders under the enterprise interceptor directory and
 * matches them to request URLs. Each folder holds a config.json array of interceptor settings and
 * the interceptor jar files. Classes load through a URLClassLoader that is rebuilt on each load to
 * include the jars of every folder loaded so far. Each interceptor is instantiated, initialised
 * with a new RestServerServicesInterceptorHelper and a ServerInterceptorLogger, and kept in one
 * list sorted by InterceptorConfigComparator. The filter asks for matches on each request, and the
 * cleanup methods call cleanup on the loaded interceptors.
 */
package com.esri.arcgis.rest.framework.interceptor;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.admin.interceptor.InterceptorConfig;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorLogger;
import com.esri.arcgis.discovery.admin.interceptor.ServerInterceptorManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.StringUtil;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.discovery.interceptor.InterceptorConfigComparator;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerInterceptorLoader {

	/**
	 * Lazily created by getInstance.
	 */
	private static ServerInterceptorLoader INSTANCE;
	/**
	 * Replaced on every loadEnterpriseInterceptor call. It is null before the first load and right
	 * after loadRegisteredEnterpriseInterceptors resets it.
	 */
	private URLClassLoader interceptorLoader = null;
	/**
	 * Holds all interceptors loaded so far, across folders, sorted after each load.
	 * getMatchingInterceptors and both cleanup methods read it.
	 */
	private List<InterceptorConfig> loadedInterceptors = new ArrayList<InterceptorConfig>();
	private final static Logger logger = LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

	/**
	 * interceptorFileName names a folder under the enterprise interceptor directory. Any failure,
	 * such as a missing config, bad JSON, an unknown class, or a constructor or init that throws,
	 * is wrapped in an AdminException naming the folder. Interceptors from this folder that were
	 * added before the failure stay in the list.
	 */
	public void loadEnterpriseInterceptor(String interceptorFileName) throws AdminException {
		try {
			String interceptorFilePath = PathFinder.getEnterpriseInterceptorDir() + File.separator + interceptorFileName;
			Path configFileName = Path.of(interceptorFilePath + File.separator + "config.json");
			String configStr = Files.readString(configFileName);
			JSONArray jsonArray = new JSONArray(configStr);
			List<InterceptorConfig> enterpriseInterceptors = new ArrayList<InterceptorConfig>();
			// Each array element must be a JSON object, otherwise the cast throws and the whole
			// load fails.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				enterpriseInterceptors.add(InterceptorConfig.fromJSON(RUtil.convertOrgJSONToArcgisJSON(jsonObject)));
			}

			List<File> jarDirs = new ArrayList<File>();
			jarDirs.add(new File(interceptorFilePath));
			List<URL> urls = new ArrayList<URL>();
			for (File jarDir : jarDirs) {
				// Only files ending in ".jar" directly inside the folder are used; subfolders are
				// not searched. An unreadable folder makes listFiles return null, so the loop
				// below throws.
				File[] interceptorJarFiles = jarDir.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						if (name.endsWith(".jar")) {
							return true;
						} else {
							return false;
						}
					}
				});

				for (File jarFile : interceptorJarFiles) 
				{
					URL jarPathURL = new URL(Paths.get(jarFile.getAbsolutePath()).toUri().toString());
					urls.add(jarPathURL);
				}

			}

			// keep the jars of previously loaded interceptors visible to the new loader
			if (interceptorLoader != null) 
			{
				urls.addAll(Arrays.asList(interceptorLoader.getURLs()));
			}

			// The parent is this class's loader. Interceptors created earlier keep the classes
			// from the older loader; only classes loaded now come from this one.
			interceptorLoader = new URLClassLoader(urls.toArray(new URL[0]), getInstance().getClass().getClassLoader());

			for (InterceptorConfig interceptorConfig : enterpriseInterceptors) {
				// initialize=true runs the class's static initialisers. The class needs a public
				// no-argument constructor.
				Class interceptorClass = Class.forName(interceptorConfig.getInterceptorClass(), true, interceptorLoader);
				IServerServicesInterceptor enterpriseInterceptor = (IServerServicesInterceptor) interceptorClass.getConstructor().newInstance();
				enterpriseInterceptor.init(interceptorConfig, new RestServerServicesInterceptorHelper(), new ServerInterceptorLogger());
				interceptorConfig.setEnterpriseInterceptor(enterpriseInterceptor);
				loadedInterceptors.add(interceptorConfig);
			}

			// Sorting after each load means the match order follows the comparator, not the order
			// in which folders were loaded.
			Collections.sort(loadedInterceptors, new InterceptorConfigComparator());

		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.FAILED_TO_LOAD_INTERCEPTORS_IN_FILE.params(interceptorFileName), e);
		}
	}

	/**
	 * Rebuilds the state by clearing the loader and the list, then loading every registered file.
	 * Names must contain ".interceptor", e.g. "audit.interceptor" gives folder "audit". A name
	 * without it makes substring fail, and the whole reload throws AdminException.
	 */
	public void loadRegisteredEnterpriseInterceptors() throws AdminException {
		try {
			String[] registeredInterceptorFileNames =  ServerInterceptorManager.getInstance().getAllInterceptorFilenames();
			String interceptorFolderPath = PathFinder.getEnterpriseInterceptorDir();
			interceptorLoader = null;
			loadedInterceptors = new ArrayList<InterceptorConfig>();

			for(String registeredInterceptorFileName: registeredInterceptorFileNames)
			{
				String registeredInterceptorName = registeredInterceptorFileName.substring(0, registeredInterceptorFileName.indexOf(".interceptor")); 
				// Parsing config.json here makes a missing or malformed file fail before
				// loadEnterpriseInterceptor runs for that folder.
				Path interceptorConfigfileName = Path.of(interceptorFolderPath + File.separator + registeredInterceptorName + File.separator + "config.json");			 			
				String interceptorConfigStr = Files.readString(interceptorConfigfileName);
				JSONArray jsonArray = new JSONArray(interceptorConfigStr);
				List<InterceptorConfig> enterpriseInterceptors = new ArrayList<InterceptorConfig>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.get(i);
					enterpriseInterceptors.add(InterceptorConfig.fromJSON(RUtil.convertOrgJSONToArcgisJSON(jsonObject)));
				}				
				loadEnterpriseInterceptor(registeredInterceptorName);		
			}



		} 
		catch (Exception e) {
			logger.debug("Exception while loading registered enterprise interceptors: "+e.getMessage());
			throw new AdminException(AgsadminLogCode.FAILED_TO_LOAD_INTERCEPTORS_IN_FILE, e);
		}

	}

	/**
	 * Calls cleanup on every loaded interceptor in list order. The first exception stops the loop
	 * and is rethrown with only its message, so later interceptors are not cleaned. The list
	 * itself is kept.
	 */
	public void cleanEnterpriseInterceptors() throws AdminException {

		try {		

			for (InterceptorConfig interceptorConfig : loadedInterceptors) {
				interceptorConfig.getEnterpriseInterceptor().cleanup();
			}
		} catch (Exception e) {
			logger.debug("Exception while cleaning interceptors: "+e.getMessage());
			throw new AdminException("Exception while cleaning interceptors: "+e.getMessage());
		}

	}

	/**
	 * Names are compared ignoring case, and only the first match is cleaned. No match does
	 * nothing.
	 */
	public void cleanEnterpriseInterceptor(String interceptorName) throws AdminException {

		try {		

			for (InterceptorConfig interceptorConfig : loadedInterceptors) {
				if(interceptorConfig.getInterceptorName().equalsIgnoreCase(interceptorName))
				{
					interceptorConfig.getEnterpriseInterceptor().cleanup();
					break;
				}
				
			}
		} catch (Exception e) {
			logger.debug("Exception while cleaning interceptor: "+e.getMessage());
			throw new AdminException("Exception while cleaning interceptor: "+e.getMessage());
		}

	}


	/**
	 * Matching is a plain substring test. An interceptor matches when the URI contains any of its
	 * patterns, e.g. "/MapServer" matches ".../services/Roads/MapServer/0/query". Each enabled
	 * interceptor is added at most once, in sorted order; disabled ones are never added. An empty
	 * URI returns an empty list.
	 */
	public List<IServerServicesInterceptor> getMatchingInterceptors(String requestURI) throws AdminException {

		List<IServerServicesInterceptor> matchingInterceptors = new ArrayList<IServerServicesInterceptor>();

		try {
			if (StringUtil.isEmpty(requestURI)) {
				return matchingInterceptors;
			}

			for (InterceptorConfig interceptorConfig : loadedInterceptors) {
				for (String urlPattern : interceptorConfig.getUrlPatterns()) 
				{					
					if (requestURI.contains(urlPattern)) 
					{
						if(interceptorConfig.isEnabled())
						{
							matchingInterceptors.add(interceptorConfig.getEnterpriseInterceptor());
							break;
						}
						
					}
				}

			}

		} catch (Exception e) {
			throw new AdminException(AgsadminLogCode.FAILED_TO_GET_MATCHING_INTERCEPTORS.params(requestURI), e);
		}

		return matchingInterceptors;
	}



	public static ServerInterceptorLoader getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ServerInterceptorLoader();
		}
		return INSTANCE;
	}

}
