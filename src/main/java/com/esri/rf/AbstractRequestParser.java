package com.esri.rf;

import com.esri.rf.util.DirectoryFileHandler;
import com.esri.rf.util.RUtil;
import com.esri.rf.util.StaticFileHandler;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Base class for parser implementations. This provides convenience methods and
 * implements some basic behavior.
 */
public abstract class AbstractRequestParser implements RRequestParser {
	protected RRequest rreq;
	protected List<String> tokens;
	protected String token;

	@Override
	public final RHandler parseRequest(RRequest rreq, List<String> tokens) {
		this.rreq = rreq;
		this.tokens = tokens;

		// Only the first token is tested, and it must match the whole word in any case. The
		// matched token is removed, so the file handlers see only the path after it.
		if (!this.tokens.isEmpty()) {
			String testToken = this.tokens.get(0);
			if (testToken.matches("(?i)directories")) {
				this.tokens.remove(0);
				return directoryFile();
			} else if (testToken.matches("(?i)static")) {
				this.tokens.remove(0);
				return staticFile();
			}
		}

		return doParseRequest();
	}

	/**
	 * Parses the request. Subclasses must implement this method.
	 */
	abstract protected RHandler doParseRequest();

	/**
	 * Gets an HTTP handler for a request for a file in the directories
	 * resource.
	 */
	private RHandler directoryFile() {
		// Fewer than two tokens is flagged as an invalid URL, because a directory name and at
		// least one path segment are both needed.
		rreq.throwInvalidUrlHE(tokens.size() < 2);

		String directoryName = nextToken();
		
		if(RFactory.isDirectoriesSecurityEnabled()){
		
			if(DirectoryFileHandler.getDirectoryType(directoryName).
					equalsIgnoreCase("CACHE")){
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN, 
						53, "Cache is not accessible when directory security is enabled.");
			}
			
			String folderName = "";
			String serviceName = "";
			String serviceType = "";
			
			// The directory name has already been removed, so indexes count from the path under
			// the directory. For example, Folder/Svc_MapServer/x gives index 1.
			int serviceTypeIndex = getServiceTypeIndex();			
			rreq.throwInvalidUrlHE(serviceTypeIndex == -1);
			
			// The post-decrement reads the service token and then steps back to the token before
			// it. A folder name is therefore set only when the service token was at index 1.
			String serviceNameAndType = tokens.get(serviceTypeIndex--);
			rreq.throwInvalidUrlHE(serviceNameAndType.indexOf("_") == -1);
			// The token is split at the last underscore, so My_Svc_MapServer gives name My_Svc and
			// type MapServer.
			serviceName = serviceNameAndType.substring(0, 
					serviceNameAndType.lastIndexOf("_"));
			serviceType = serviceNameAndType.substring(serviceNameAndType.lastIndexOf("_")+1);
			
			if (serviceTypeIndex == 0) {
				folderName = tokens.get(serviceTypeIndex);
			}
						
			rreq.setNamedToken("folderName", folderName);
			rreq.setNamedToken("serviceName", serviceName);
			rreq.setNamedToken("serviceType", serviceType);
		}		

		// The named tokens above do not consume tokens, so the relative path still includes any
		// folder and service segments.
		String relativeFilePath = RUtil.joinStrings(tokens, "/");
		tokens.clear();
		return new DirectoryFileHandler(directoryName, relativeFilePath);
	}

	/**
	 * Gets an HTTP handler for a request for a file in the static resource.
	 */
	private RHandler staticFile() {
		String relativePath = RUtil.joinStrings(tokens, "/");
		tokens.clear();
		return new StaticFileHandler(relativePath);
	}

	/**
	 * Compares the current token against the specified regular expressions. The
	 * expressions are case-insensitive and the entire token must match the
	 * whole expression.
	 */
	protected boolean tokenMatches(String... orExpr) {
		for (String s : orExpr) {
			if (token.matches("(?i)" + s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the next token from the list, sets it as the current token, and
	 * returns it.
	 */
	protected String nextToken() {
		// The list must not be empty, because List.remove(0) throws IndexOutOfBoundsException.
		token = tokens.remove(0);
		return token;
	}

	/**
	 * Sets the operation named token to the specified name and, if a URL is
	 * given, adds an operation breadcrumb for it.
	 */
	protected void setOperationTokenAndBreadcrumb(String name, String url) {
		rreq.setNamedToken(RRequest.OPERATION_TOKEN, name);
		if (url != null) {
			rreq.addOperationBreadcrumb(url, name);
		}
	}

	/**
	 * Finds the index (1 or 0) of the token that ends in "Server", or -1 if
	 * neither of the first two tokens does.
	 */
	private int getServiceTypeIndex() {
		int numTokens = this.tokens == null ? 0 : this.tokens.size();
		int serviceTypeIndex = -1;

		// Index 1 is checked before index 0. The pattern needs at least one character before
		// Server, so a token of just Server does not match.
		if (numTokens > 1
				&& this.tokens.get(1).matches("(?i).+Server$")) {
			serviceTypeIndex = 1;
		} else if (this.tokens.get(0).matches("(?i).+Server$")) {
			serviceTypeIndex = 0;
		}

		return serviceTypeIndex;
	}
}
