/*
 * Gathers a snapshot of a GeoData service's metadata. createGeoDataServiceInfo connects to the
 * server and opens a server context for the named service. It reads the workspace type through a
 * local GeoDataServer and its port, then fills the package-private fields before the context is
 * released. Versions, the default working version and replicas are read only for remote database
 * workspaces. The service description and extension names come from the service's configuration
 * info, and the getters return the stored arrays and list as they are.
 */
package com.esri.rest.geodataserver;

import com.esri.arcgis.geodatabasedistributed.GeoDataServer;
import com.esri.arcgis.server.IServerContext;
import com.esri.arcgis.server.ServerObjectConfigurationInfo;
import com.esri.arcgis.server.ServerObjectManager;
import com.esri.arcgis.system.IEnumBSTR;
import com.esri.arcgisws.EsriWorkspaceType;
import com.esri.arcgisws.GPReplica;
import com.esri.arcgisws.GPVersionInfo;
import com.esri.arcgisws.GeoDataServerPort;
import com.esri.rest.ags.AGSConnector;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Holds simple metadata info for a GeoData service.</p>
 */
public final class GeoDataServiceInfo implements Serializable {

	private static final long serialVersionUID = 1L;


	/**
	 * Falls back to esriFileSystemWorkspace when the wrapped type is neither a local nor a remote
	 * database workspace.
	 */
	EsriWorkspaceType workspaceType;
	
	String defaultWorkingVersion;
	/**
	 * Stays null unless the workspace is a remote database, which is why getVersion and getReplica
	 * check for null first.
	 */
	GPVersionInfo[] versions;
	GPReplica[] replicas;

	/**
	 * Null rather than an empty list when the configuration yields no extension names.
	 */
	List<String> extensions;
	String serviceDesc;
	
	public EsriWorkspaceType getWorkspaceType() {
		return this.workspaceType;
	}
	public String getDefaultWorkingVersion() {
		return this.defaultWorkingVersion;
	}
	
	public GPReplica[] getReplicas() {
		return this.replicas;
	}

	public GPVersionInfo[] getVersions() {
		return this.versions;
	}

	public List<String> getExtensions() {
		return this.extensions;
	}
	
	public String getServiceDesc() {
		return this.serviceDesc;
	}

	/**
	 * Finds version info by version name
	 * @param vname
	 * @return null, if not found
	 */
	public GPVersionInfo getVersion(String vname) {
		// Linear scan using equals, so matching is case-sensitive and the first version with that
		// name wins.
		if(vname == null || this.versions == null) return null;
		for(GPVersionInfo info : versions) {
			if( vname.equals(info.getVersionName())) return info;
		}
		return null;
	}

	/**
	 * Finds replica info by replica name
	 * @param rname
	 * @return null, if not found
	 */
	public GPReplica getReplica(String rname) {
		if(rname == null || this.replicas == null) return null;
		// Same scan as getVersion, matched on the replica name.
		for(GPReplica info : replicas) {
			if( rname.equals(info.getName())) return info;
		}
		return null;
		
	}
	
	/**
	 * Creates a service info from given service name
	 * @param serviceName
	 */
	public static GeoDataServiceInfo createGeoDataServiceInfo(String serviceName) throws Exception {
		// Declared outside the try so the finally block can release it; it is still null if
		// connecting or creating the context throws.
		IServerContext svcContext = null;
		try {
			ServerObjectManager soMgr = AGSConnector.getServerObjectManager(AGSConnector.connect());
			svcContext = soMgr.createServerContext(serviceName, serverType);
			GeoDataServer dgpServer = AGSConnector.createLocalGeoDataServer(svcContext);
			GeoDataServerPort port = AGSConnector.createGeoDataServerPort(dgpServer);

			GeoDataServiceInfo svcInfo = new GeoDataServiceInfo();
			// Default that is kept when the switch below matches neither database case.
			EsriWorkspaceType wtype = EsriWorkspaceType.esriFileSystemWorkspace;
	        // Maps the geodatabase integer constants onto the web-service enum; only the two
	        // database kinds have their own branch.
	        switch(dgpServer.getWrappedWorkspaceType()){
	        case com.esri.arcgis.geodatabase.esriWorkspaceType.esriLocalDatabaseWorkspace:    
	        	wtype= EsriWorkspaceType.esriLocalDatabaseWorkspace;
	            break;
	        case com.esri.arcgis.geodatabase.esriWorkspaceType.esriRemoteDatabaseWorkspace:
	        	wtype= EsriWorkspaceType.esriRemoteDatabaseWorkspace;
	            break;
	        }
	        svcInfo.workspaceType = wtype;
	        
			if( wtype ==  EsriWorkspaceType.esriRemoteDatabaseWorkspace) {
				svcInfo.defaultWorkingVersion = dgpServer.getDefaultWorkingVersion();
				svcInfo.versions = port.getVersions();
				svcInfo.replicas = port.getReplicas();
			}

			// Looked up with the same service name and serverType that opened the context above.
			ServerObjectConfigurationInfo oinfo = new ServerObjectConfigurationInfo(soMgr.getConfigurationInfo(serviceName, serverType));
			svcInfo.serviceDesc = oinfo.getDescription();

			IEnumBSTR eenum = oinfo.getExtensions();
    	    List<String> exts =  new ArrayList<String>();
    	    String extension = null;
   	    	// Stops at the first null or empty name, so an empty entry ends the list even if more
   	    	// names follow it.
   	    	while( (extension = eenum.next()) != null && extension.length()>0) {
   	    		exts.add(extension);
   	    	}
   	    	svcInfo.extensions = exts.isEmpty() ? null : exts;
			return svcInfo;
		}
		finally {
			AGSConnector.releaseContext(svcContext);
		}
	}

	/**
	 * Assigned once in the static initializer below and used for both the context and the
	 * configuration lookup.
	 */
	private static final String serverType;

	static {
		// the literal is XOR-scrambled with a rolling five-value key
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 76;
				break;
			case 1:
				key = 20;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 34;
				break;
			default:
				key = 70;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		serverType = new String(chars).intern();
	}
}
