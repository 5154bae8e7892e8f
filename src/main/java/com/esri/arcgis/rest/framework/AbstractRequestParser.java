package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.dataspace.blobstore.utils.ObjectStoreUtils;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.rest.framework.util.CloudManagedObjectStoreHandler;
import com.esri.arcgis.rest.framework.util.DirectoryFileHandler;
import com.esri.arcgis.rest.framework.util.ObjectStoreFileHandler;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.framework.util.StaticFileHandler;
import com.esri.arcgis.rest.server.util.ClientUtil;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base class for all {@code RRequestParser}s.
 */
public abstract class AbstractRequestParser implements RRequestParser {

	protected RRequest rreq;
	protected List<String> tokens;
	protected String token;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final RHandler parseRequest(RRequest rreq, List<String> uriTokens) {
		// The WebContextURL system property is read through ClientUtil.passThruCache under the key
		// "WebContextURL". Any failure to reach the admin client is swallowed, so a lookup error
		// never fails the request.
		String defaultWebContextUrl = ClientUtil.passThruCache("WebContextURL", new Callable<String>() {
			@Override
			public String call() throws Exception {
				String absoluteContextUrl = "";
				SystemProperties discoverySystemProperties = null;
				try {
					AdminClient adminClient = new AdminClient();
					discoverySystemProperties = adminClient.getSystemProperties();
				} catch (Exception e) {
				}
				if (discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")) {
					absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
					//remove trailing slash
					if (absoluteContextUrl.endsWith("/"))
						absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
				}
				return absoluteContextUrl;
			}
		});
		// This is set on the argument before the field is assigned, so every path, including
		// directories and static, sees it.
		rreq.setDefaultWebContextUrl(defaultWebContextUrl);
		
		
		this.rreq = rreq;
		this.tokens = uriTokens; // all parsers need tokens, so just set it once.

		if (!tokens.isEmpty()) {
			String testToken = tokens.get(0);

			// The match is case-insensitive and covers the whole token: "Directories" matches but
			// "directoriesX" does not. The prefix token is removed before dispatch, so handlers
			// see only the rest.
			if (testToken.matches("(?i)directories")) {
				tokens.remove(0);
				// directory/file request (including static file download).
				return directoryFile();
			} else if (testToken.matches("(?i)static")) {
				tokens.remove(0);
				// static file request (including all non-directories)
				return staticFile();
			}
		}

		// parse the request
		return doParseRequest();
	}

	/**
	 * Subclass should implement this method to parse the request.
	 */
	protected abstract RHandler doParseRequest();

	private RHandler directoryFile() {
		// At least a directory name and one path segment are required.
		rreq.throwInvalidUrlHE(tokens.size() < 2);

		String directoryName = nextToken(); // always at least 2 tokens at this point.

		// if directory security is enabled, then cache directories are not accessible
		if (RFactory.isDirectoriesSecurityEnabled() && "CACHE".equalsIgnoreCase(DirectoryFileHandler.getDirectoryType(directoryName)))        
			throw new HttpException(403, 53, "Cache is not accessible when directory security is enabled.");

		// The directory name is already consumed, so [dir, a, b.png] gives directory "dir" and
		// path "a/b.png".
		String relativeFilePath = RUtil.joinStrings(tokens, "/");

		try {
			// following block tries to determine the MapServer or GeocodeServer
			// name.  doesn't have to be accurate, just a best effort.
			int serviceTypeIndex = getServiceTypeIndex();
			if (serviceTypeIndex >= 0) {
				String folderName = "";
				String serviceName = "";
				String serviceType = "";

				// check for serviceName_MapServer, serviceName_GeocodeServer, or serviceName_GPServer
				String serviceNameAndType = tokens.get(serviceTypeIndex--);
				// required service separator
				rreq.throwInvalidUrlHE(!serviceNameAndType.contains("_"));
				// lastIndexOf keeps underscores in the name: "my_map_MapServer" gives "my_map" and
				// "MapServer".
				serviceName = serviceNameAndType.substring(0, serviceNameAndType.lastIndexOf("_"));
				serviceType = serviceNameAndType.substring(serviceNameAndType.lastIndexOf("_") + 1);

				if (serviceTypeIndex == 0) // if token before is a non-parameterized url token
					folderName = tokens.get(serviceTypeIndex);

				rreq.setNamedToken("folderName", folderName);
				rreq.setNamedToken("serviceName", serviceName);
				rreq.setNamedToken("serviceType", serviceType);
			}

		} catch (Exception e) {
			// just don't set this stuff
		}

		// clear the tokens, we've got what we need.
		tokens.clear();

		// A cloud-native object store takes precedence over the directory-type and bucket checks.
		if(SiteManager.getInstance().isCloudNativeObjectStoreUsed()) {
			return new CloudManagedObjectStoreHandler(directoryName, relativeFilePath);
		}
		else {
			// The object store handler is chosen only for a name that is not a known directory
			// type yet is a bucket.
			if (DirectoryFileHandler.getDirectoryType(directoryName) == null && ObjectStoreUtils.isObjectStoreBucket(directoryName))
				return new ObjectStoreFileHandler(directoryName, relativeFilePath);
			else
				return new DirectoryFileHandler(directoryName, relativeFilePath);
		}
	}

	private RHandler staticFile() {
		String relativePath = RUtil.joinStrings(tokens, "/");
		tokens.clear();         // all tokens are used.
		return new StaticFileHandler(relativePath);
	}

	/**
	 * Returns true if the current {@code token} matches any of
	 * the specified {@code testTokens}; false otherwise.  A match
	 * is case insensitive.
	 * @param testTokens the token(s) to test, such as "query" or "legend".
	 */
	protected boolean tokenMatches(String... testTokens) {
		for (String s : testTokens) {
			// Each test token is used as a regular expression and must match the whole token.
			if (token.matches("(?i)" + s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Consumes the next token if the current {@code token} matches
	 * {@code testToken}; does nothing if it does not.  Flags the URL
	 * as invalid if the token matches but there are no more tokens
	 * in the request.
	 */
	protected boolean tokenMatchesAndMustHaveSubsequentToken(String testToken) {
		// Returns true only when the following token was consumed into token.
		if (tokenMatches(testToken)) {
			if (!tokens.isEmpty()) {
				nextToken();
				return true;
			} else {
				rreq.throwInvalidUrlHE(true);
			}
		}
		return false;
	}

	/**
	 * Sets and then returns the next token.
	 */
	protected String nextToken() {
		// Callers must ensure tokens is non-empty, as removing from an empty list throws.
		token = tokens.remove(0);
		return token;
	}

	/**
	 * Utility method used to set an operation token and a breadcrumb
	 * in the RRequest.  The breadcrumb is only added when {@code url}
	 * is not null.
	 */
	protected void setOperationTokenAndBreadcrumb(String operationName, String url) {
		rreq.setNamedToken(RRequest.OPERATION_TOKEN, operationName);
		if (url != null) {
			rreq.addOperationBreadcrumb(url, operationName);
		}
	}

	/**
	 * Very simple logic that looks for an index of a token that ends in "server",
	 * checking the second token first and then the first one.
	 * Returns -1 if neither matches.
	 */
	private int getServiceTypeIndex() {
		int numTokens = tokens == null ? 0 : tokens.size();
		int serviceTypeIndex = -1;

		// The second token wins over the first. ".+Server$" needs at least one character before
		// "Server", so "MapServer" matches and "Server" does not.
		if (numTokens > 1 && tokens.get(1).matches("(?i).+Server$"))
			serviceTypeIndex = 1;
		else if (tokens.get(0).matches("(?i).+Server$"))
			serviceTypeIndex = 0;

		return serviceTypeIndex;        
	}
	
	 @SuppressWarnings("deprecation")
		public void checkUriTokens() {
	    	// Fewer than two tokens always passes.
	    	if ( tokens == null || tokens.size() < 2)
	    		return;
	    	int size = tokens.size();
    		String lastToken = tokens.get(size-1);
    		// A dotted last token is rejected unless a listed token appears anywhere in the list
    		// or it ends in ".kmz". For example, [services, x.json] is invalid.
    		if ( !RUtil.isEmptyString(lastToken) && lastToken.contains(".") ) {
    			if ( ! ( RUtil.listContains(tokens, "resources", true) || RUtil.listContains(tokens, "tile", true) ||
    					RUtil.listContains(tokens, "sceneserver", true) || RUtil.listContains(tokens, "3dtilesserver", true) ||
    					RUtil.listContains(tokens, "GeoEnrichmentServer", true) || RUtil.listContains(tokens, "WMserver", true) ||
    					RUtil.listContains(tokens, "wmtscapabilities.xml", true) ||
    					lastToken.toLowerCase().endsWith(".kmz") ) )
    				rreq.throwInvalidUrlHE(true);
    		}
	    }
}
