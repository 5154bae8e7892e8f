/*
 * Dispatches feature-service REST requests to resource classes by matching the request's operation
 * name and resource path against a static table of routes built once in the static initializer.
 * handle finds the matching RouteEntry, pulls placeholder segments out of the path into
 * PathParams, builds a ServerConnectionInfo from the request and runs that route's SDSAction. Some
 * actions call a resource method with positional arguments and store its JSON result as UTF-8
 * bytes in an SDSResponse. Others copy the request parameters into a JSONObject, add caller
 * context, and hand it to the resource through the SDSRequest. Failures raised while an action
 * runs become HttpException with status 404 or 500.
 */
package com.esri.arcgis.rest.service;

import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.service.sds.ServerConnectionInfo;
import com.esri.sds.core.RestAttachmentResource;
import com.esri.sds.core.RestFeatureLayerResource;
import com.esri.sds.core.RestFeatureResource;
import com.esri.sds.core.RestFeatureServiceJobResource;
import com.esri.sds.core.RestFeatureServiceReplicaResource;
import com.esri.sds.core.RestFeatureServiceResource;
import com.esri.sds.core.RestLODResource;
import com.esri.sds.core.UnsupportedUriException;
import com.esri.sds.ftc.SDSRequest;
import com.esri.sds.ftc.SDSResponse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONString;

/**
 * Instances hold no fields; all routing data lives in the static routes set, so every instance
 * dispatches the same way.
 */
class SDSRestRouter
{
	/**
	 * Placeholder names used after ':' in route paths; pathParamsFor stores captured segments
	 * under these names without the colon, and actions read them back through PathParams.
	 */
	private static final String LAYER_ID = "layerId";
	private static final String FEATURE_ID = "featureId";
	private static final String JOB_ID = "jobId";
	private static final String ATTACHMENT_ID = "attachmentId";
	/**
	 * Spelled with a capital D. It is both the placeholder key of the replicas/:replicaID route
	 * and the body parameter name that the unregisterReplica action reads, so the client must use
	 * this exact spelling in the body.
	 */
	private static final String REPLICA_ID = "replicaID";

	/**
	 * Filled only by the static initializer through addRoute. RouteEntry keeps identity equality,
	 * so each call adds a distinct entry. HashSet iteration order is unspecified, so
	 * lookupRouteFor depends on no two routes accepting the same operation and path; keep new
	 * routes from overlapping existing ones.
	 */
	private static Set<RouteEntry> routes = new HashSet<>();

	/**
	 * Passed to each resource call below, either positionally or under the tid key of a properties
	 * object; public, so other classes can read the same value.
	 */
	public static final String PORTAL_TID = "PORTAL_TID";
	/**
	 * Charset name for String.getBytes; the checked exception that overload can throw is covered
	 * by the throws Exception clause on every action.
	 */
	private static final String UTF_8 = "UTF-8";

	/**
	 * Route lookup and path extraction run before the try block, so an unknown operation or path
	 * escapes as the plain RuntimeException from lookupRouteFor, not as an HttpException.
	 * sdsRequest is shared with the actions that store their properties on it or change its
	 * compression flag.
	 */
	public SDSResponse handle( String serviceName, AGSRequest request, SDSRequest sdsRequest )
	{
		RouteEntry route = lookupRouteFor( request );
		PathParams pathParams = pathParamsFor( request, route );
		try
		{
			// Built inside the try, so a failure here also becomes a 500. Actions read user name,
			// admin-or-owner flag, privileges, base URL, GP server URL, referer, token and portal
			// flag from this object.
			ServerConnectionInfo serverConnectionInfo = new ServerConnectionInfo( request, "/System/SyncTools/GPServer" );
			// params is the parsed body from getOperationInput; no action adds keys to it, and the
			// property-bag actions copy it first.
			return route.getAction().handleRequest( serviceName, pathParams, request.getOperationInput(), serverConnectionInfo, sdsRequest );
		}
		catch( UnsupportedUriException e )
		{
			// Must stay ahead of the generic catch, since Java rejects a subclass catch placed
			// after its superclass; a resource's UnsupportedUriException maps to 404 and keeps the
			// cause.
			throw new HttpException( 404, e.getLocalizedMessage( ), e );
		}
		catch( Exception e )
		{
			// Every other failure becomes a 500 with the exception's localized message. This
			// includes NumberFormatException from a non-numeric layer id in PathParams.getInteger
			// and JSONException from a required body parameter read with getString.
			throw new HttpException( 500, e.getLocalizedMessage( ), e );
		}
	}

	/**
	 * Builds the placeholder map for a route that lookupRouteFor already accepted, so the segment
	 * counts normally agree; if they did not, only format would be set. Example: route
	 * layers/:layerId/features/:featureId with resource /layers/3/features/17 yields format,
	 * layerId=3 and featureId=17.
	 */
	private PathParams pathParamsFor( AGSRequest request, RouteEntry route )
	{
		Map<String, String> pathParams = new HashMap<>( );
		// format comes from the request's output format, not from the path; actions read it with
		// pathParams.getString("format"). A placeholder named format would replace it.
		pathParams.put( "format", request.getOutputFormat( ) );
		String[] thisPathParts = pathParts( route.getPath( ) );
		String[] pathParts = pathParts( request.getResourceName( ) );
		if ( thisPathParts.length == pathParts.length )
		{
			for ( int i = 0 ; i < thisPathParts.length ; ++i )
			{
				// A segment is captured only when the route segment is a placeholder and the
				// request text differs from it, ignoring case. Literal segments such as layers or
				// features never reach the map, and the request's own casing is kept in the value.
				if ( !thisPathParts[i].equalsIgnoreCase( pathParts[i] ) && thisPathParts[i].startsWith( ":" ) )
				{
					// The key is the placeholder without its leading colon, so :layerId is stored
					// under layerId, the same constant the actions pass to getInteger.
					pathParams.put( thisPathParts[i].substring( 1 ), pathParts[i] );
				}
			}
		}
		return new PathParams( pathParams );
	}

	private RouteEntry lookupRouteFor( AGSRequest request )
	{
		// Linear scan; the first RouteEntry whose matches accepts both the operation name and the
		// resource path is returned.
		for ( RouteEntry route : routes )
		{
			if ( route.matches( request.getOperationName( ), request.getResourceName( ) ) )
			{
				return route;
			}
		}
		// No route accepted the request. The message quotes the resource name and operation, for
		// example "layers/3: foo".
		throw new RuntimeException( "operation not implemented yet. " + "\"" + request.getResourceName( ) + ": " + request.getOperationName( ) + "\"" );
	}

	/**
	 * Runs once when the class loads and registers every route. Each entry pairs an operation name
	 * ("" for a plain resource read, "*" for any) with a slash-separated path whose ':' segments
	 * are placeholders.
	 */
	static
	{
		// Service-level query: every argument comes from the body through optString or optBoolean,
		// which give "" or false when a key is missing. returnGeometry alone defaults to true. The
		// resource's JSON result is serialized and stored as UTF-8 bytes.
		addRoute( "query", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.query( PORTAL_TID
										, serviceName
										, serverConnectionInfo.getUserName( )
										, serverConnectionInfo.isAdminOrOwner( )
										, serverConnectionInfo.getPrivileges( )
										, params.optString( "layerDefs" )
										, params.optString( "geometry" )
										, params.optString( "geometryType" )
										, params.optString( "inSR" )
										, params.optString( "spatialRel" )
										, params.optString( "time" )
										, params.optString( "outSR" )
										, params.optBoolean( "returnGeometry", true )
										, params.optString( "maxAllowableOffset" )
										, params.optBoolean( "returnIdsOnly" )
										, params.optBoolean( "returnUniqueIdsOnly" )
										, params.optBoolean( "returnCountOnly" )
										, params.optBoolean( "returnZ" )
										, params.optBoolean( "returnM" )
										, params.optString( "geometryPrecision" )
										).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Service-level applyEdits returns the resource's SDSResponse directly. rollbackOnFailure
		// and returnEditResults default to true when absent; useGlobalIds, useUniqueIds and async
		// default to false.
		addRoute( "applyEdits", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				return rs.applyEdits( PORTAL_TID
									, serviceName
									, serverConnectionInfo.getUserName( )
									, serverConnectionInfo.isAdminOrOwner( )
									, serverConnectionInfo.getPrivileges( )
									, serverConnectionInfo.getBaseUrl( )
									, params.optString( "edits" )
									, params.optString( "editsUploadId" )
									, params.optString( "editsUploadFormat" )
									, params.optBoolean( "rollbackOnFailure", true )
									, params.optBoolean( "useGlobalIds" )
									, params.optBoolean( "useUniqueIds" )
									, params.optBoolean( "async" )
									, params.optBoolean( "returnEditResults", true )
									);
			}
		} );

		// createReplica passes caller identity, GP server URL, referer and token from
		// ServerConnectionInfo, then three null arguments, then the base URL and portal flag
		// before the body parameters. The positional order must match the resource method's
		// signature exactly.
		addRoute( "createReplica", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.createReplica( PORTAL_TID
												, serviceName
												, serverConnectionInfo.getUserName( )
												, serverConnectionInfo.isAdminOrOwner( )
												, serverConnectionInfo.getPrivileges( )
												, serverConnectionInfo.getGpServerUrl( )
												, serverConnectionInfo.getReferer( )
												, serverConnectionInfo.getToken( )
												, null, null, null
												, serverConnectionInfo.getBaseUrl( )
												, serverConnectionInfo.isPortal( )
												, params.optString( "replicaName" )
												, params.optString( "layers" )
												, params.optString( "layerQueries" )
												, params.optString( "geometry" )
												, params.optString( "geometryType" )
												, params.optString( "inSR" )
												, params.optString( "replicaSR" )
												, params.optString( "transportType" )
												, params.optBoolean( "returnAttachments" )
												, params.optBoolean( "returnAttachmentDataByURL" )
												, params.optBoolean( "async" )
												, params.optString( "syncModel" )
												, params.optString( "dataFormat" )
												, params.optString( "replicaOptions" )
												, params.optString( "targetType" )
												, params.optString( "attachmentsSyncDirection" )
												, params.optString( "syncDirection" )
												).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// synchronizeReplica places getPrivileges after the base URL, unlike createReplica, so
		// argument order differs per resource method and has to be checked against each signature.
		// rollbackOnFailure defaults to false here.
		addRoute( "synchronizeReplica", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				// For the upload id, editsUploadId wins when non-empty; otherwise editsUploadID is
				// used, so either casing from the client works. When both are missing the value is
				// "".
				String response = rs.synchronizeReplica( PORTAL_TID
													, serviceName
													, serverConnectionInfo.getUserName( )
													, serverConnectionInfo.isAdminOrOwner( )
													, serverConnectionInfo.getGpServerUrl( )
													, serverConnectionInfo.getReferer( )
													, serverConnectionInfo.getToken( )
													, null, null, null
													, serverConnectionInfo.getBaseUrl( )
													, serverConnectionInfo.getPrivileges( )
													, serverConnectionInfo.isPortal( )
													, params.optString( "replicaID" )
													, params.optString( "replicaServerGen" )
													, params.optString( "replicaServerSibGen" )
													, params.optString( "transportType" )
													, params.optBoolean( "closeReplica" )
													, params.optBoolean( "returnIdsForAdds" )
													, params.optString( "edits" )
													, params.optBoolean( "returnAttachmentDataByURL" )
													, params.optBoolean( "async" )
													, params.optString( "syncDirection" )
													, params.optString( "syncLayers" )
													, params.optString( "editsUploadId" ).isEmpty( ) ? params.optString( "editsUploadID" ) : params.optString( "editsUploadId" )
													, params.optString( "editsUploadFormat" )
													, params.optString( "dataFormat" )
													, params.optBoolean( "rollbackOnFailure", false )
													).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// The empty operation name marks a plain read of the replicas resource; listReplicas gets
		// caller identity and connection details but no body parameters.
		addRoute( "", "replicas", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.listReplicas( PORTAL_TID
												, serviceName
												, serverConnectionInfo.getUserName( )
												, serverConnectionInfo.isAdminOrOwner( )
												, serverConnectionInfo.getGpServerUrl( )
												, serverConnectionInfo.getReferer( )
												, serverConnectionInfo.getToken( )
												, null, null, null
												, serverConnectionInfo.getBaseUrl( )
												, serverConnectionInfo.isPortal( )
												).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Describes the layers resource. Before serializing, each object in the layers and tables
		// arrays has its currentVersion rewritten by updateCurrentVersion; a missing array is
		// skipped because optJSONArray returns null.
		addRoute( "", "layers", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				JSONObject jsonResponse = rs.layers( PORTAL_TID, serviceName );
				updateCurrentVersion( jsonResponse.optJSONArray( "layers" ) );
				updateCurrentVersion( jsonResponse.optJSONArray( "tables" ) );
				sdsResponse.setResponseBytes( jsonResponse.toString( ).getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Service-level views passes the base URL before the service name, an order that differs
		// from most other calls here.
		addRoute( "", "views", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.views( PORTAL_TID, serverConnectionInfo.getBaseUrl( ), serviceName, serverConnectionInfo.getUserName( ), serverConnectionInfo.isAdminOrOwner( ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Same argument shape as views, calling sources on the service resource.
		addRoute( "", "sources", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.sources( PORTAL_TID,serverConnectionInfo.getBaseUrl( ), serviceName, serverConnectionInfo.getUserName( ), serverConnectionInfo.isAdminOrOwner( ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Here the replica id comes from the body through getString, which throws when replicaID
		// is missing, producing a 500 through handle.
		addRoute( "unregisterReplica", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceReplicaResource rs = new RestFeatureServiceReplicaResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.unregister( PORTAL_TID
												, serviceName
												, serverConnectionInfo.getUserName( )
												, serverConnectionInfo.isAdminOrOwner( )
												, serverConnectionInfo.getGpServerUrl( )
												, serverConnectionInfo.getReferer( )
												, serverConnectionInfo.getToken( )
												, null, null, null
												, serverConnectionInfo.getBaseUrl( )
												, serverConnectionInfo.isPortal( )
												, params.getString( REPLICA_ID )).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// The replica id is the path segment after replicas/, captured under REPLICA_ID;
		// replicas/ABC gives ABC.
		addRoute( "", "replicas/:" + REPLICA_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceReplicaResource rs = new RestFeatureServiceReplicaResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.describe( PORTAL_TID, serviceName
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getGpServerUrl( )
											, serverConnectionInfo.getReferer( )
											, serverConnectionInfo.getToken( )
											, null, null, null
											, serverConnectionInfo.getBaseUrl( )
											, serverConnectionInfo.isPortal( )
											, pathParams.getString( REPLICA_ID ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// The only wildcard route: "*" makes RouteEntry.matches accept any operation name, so
		// every request on jobs/<id> lands here and gets that job's status.
		addRoute( "*", "jobs/:" + JOB_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceJobResource rs = new RestFeatureServiceJobResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.jobStatus( PORTAL_TID
											, serviceName
											, serverConnectionInfo.getBaseUrl( )
											, serverConnectionInfo.getGpServerUrl( )
											, serverConnectionInfo.getReferer( )
											, serverConnectionInfo.getBaseUrl( )
											, serverConnectionInfo.getToken( )
											, null, null, null
											, pathParams.getString( JOB_ID) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );


		// Layer description. The layer id segment is parsed by getInteger, so a path like layers/x
		// fails with NumberFormatException and a 500. currentVersion on the returned object is
		// rewritten before serialization.
		addRoute( "", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				JSONObject jsonResponse = rs.describe( PORTAL_TID, serviceName, pathParams.getInteger( LAYER_ID ), params.optBoolean( "returnUpdates" ) );
				updateCurrentVersion( jsonResponse );
				sdsResponse.setResponseBytes( jsonResponse.toString( ).getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Property-bag style: the body is copied by reparsing its string form, then caller context
		// is added. Keys put after the copy replace any client-sent value of the same name, so
		// tid, userName, adminOrOwner, portalPrivileges, layerId and format always come from the
		// server side. The resource reads them from sdsRequest and returns its own SDSResponse.
		addRoute( "query", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
						.put( "tid", PORTAL_TID )
						.put( "featureServiceName", serviceName )
						.put( "layerId", pathParams.getInteger( LAYER_ID ) )
						.put( "userName", serverConnectionInfo.getUserName( ) )
						.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
						.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
						.put( "format", pathParams.getString( "format" ) );

				sdsRequest.setRequestProperties( jsonObj );
				return rs.query( sdsRequest );
			}
		} );

		// Same properties as the layer query route, plus baseUrl.
		addRoute( "queryDateBins", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
						.put( "tid", PORTAL_TID )
						.put( "featureServiceName", serviceName )
						.put( "layerId", pathParams.getInteger( LAYER_ID ) )
						.put( "userName", serverConnectionInfo.getUserName( ) )
						.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
						.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
						.put( "baseUrl", serverConnectionInfo.getBaseUrl( ) )
						.put( "format", pathParams.getString( "format" ) );
				sdsRequest.setRequestProperties( jsonObj );
				return rs.queryDateBins( sdsRequest );
			}
		} );
		
		// Same properties as queryDateBins, sent to queryBins.
		addRoute( "queryBins", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
						.put( "tid", PORTAL_TID )
						.put( "featureServiceName", serviceName )
						.put( "layerId", pathParams.getInteger( LAYER_ID ) )
						.put( "userName", serverConnectionInfo.getUserName( ) )
						.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
						.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
						.put( "baseUrl", serverConnectionInfo.getBaseUrl( ) )
						.put( "format", pathParams.getString( "format" ) );
				sdsRequest.setRequestProperties( jsonObj );
				return rs.queryBins( sdsRequest );
			}
		} );
		
		// Service-level counterpart of the property-bag routes: no layerId key is added, since the
		// path has no layer segment; baseUrl is included.
		addRoute( "extractChanges", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
							.put( "tid", PORTAL_TID )
							.put( "featureServiceName", serviceName )
							.put( "userName", serverConnectionInfo.getUserName( ) )
							.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
							.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
							.put( "baseUrl", serverConnectionInfo.getBaseUrl( ) )
							.put( "format", pathParams.getString( "format" ) );

				sdsRequest.setRequestProperties( jsonObj );
				return rs.extractChanges( sdsRequest );
			}
		} );

		// Layer applyEdits takes separate adds, updates, deletes and attachments strings.
		// rollbackOnFailure and returnEditResults default to true, useUniqueIds explicitly to
		// false.
		addRoute( "applyEdits", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				return rs.applyEdits( PORTAL_TID, serviceName
						, pathParams.getInteger( LAYER_ID )
						, serverConnectionInfo.getUserName( )
						, serverConnectionInfo.isAdminOrOwner( )
						, serverConnectionInfo.getPrivileges( )
						, serverConnectionInfo.getBaseUrl( )
						, params.optString( "adds" )
						, params.optString( "updates" )
						, params.optString( "deletes" )
						, params.optString( "attachments" )
						, params.optString( "editsUploadId" )
						, params.optString( "editsUploadFormat" )
						, params.optBoolean( "rollbackOnFailure", true )
						, params.optBoolean( "useGlobalIds" )
						, params.optBoolean( "useUniqueIds", false )
						, params.optBoolean( "async" )
						, params.optBoolean( "returnEditResults", true )
						);
			}
		} );

		// Uses the same context keys as the layer query route, without baseUrl.
		addRoute( "queryRelatedRecords", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
						.put( "tid", PORTAL_TID )
						.put( "featureServiceName", serviceName )
						.put( "layerId", pathParams.getInteger( LAYER_ID ) )
						.put( "userName", serverConnectionInfo.getUserName( ) )
						.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
						.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
						.put( "format", pathParams.getString( "format" ) );
				sdsRequest.setRequestProperties( jsonObj );
				return rs.queryRelatedRecords( sdsRequest );
			}
		} );

		// Adds baseUrl alongside the usual context keys.
		addRoute( "queryAnalytic", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
						.put( "tid", PORTAL_TID )
						.put( "featureServiceName", serviceName )
						.put( "layerId", pathParams.getInteger( LAYER_ID ) )
						.put( "userName", serverConnectionInfo.getUserName( ) )
						.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
						.put( "baseUrl", serverConnectionInfo.getBaseUrl( ) )
						.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
						.put( "format", pathParams.getString( "format" ) );
				sdsRequest.setRequestProperties( jsonObj );
				return rs.queryAnalytic( sdsRequest );
			}
		} );

		// The two getEstimates routes differ by path: this one takes the layer id from the path,
		// while the service route below takes a layers string from the body.
		addRoute( "getEstimates", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				return rs.getEstimates( PORTAL_TID, serviceName, serverConnectionInfo.getUserName( ), pathParams.getInteger( LAYER_ID ) );
			}
		} );

		addRoute( "getEstimates", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				return rs.getEstimates( PORTAL_TID, serviceName, serverConnectionInfo.getUserName( ), params.optString( "layers" ) );
			}
		} );

		// async defaults to false; the result is serialized to UTF-8 like the other wrapped
		// responses.
		addRoute( "generateRenderer", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.generateRenderer( PORTAL_TID, serviceName
										,	pathParams.getInteger( LAYER_ID )
										,	serverConnectionInfo.getUserName( )
										,	params.optString( "classificationDef" )
										,	params.optString( "where" )
										,	serverConnectionInfo.getBaseUrl( )
										,	params.optBoolean( "async", false )
										).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// addFeatures passes the base URL first, before PORTAL_TID, unlike deleteFeatures.
		// features is a single body string and rollbackOnFailure defaults to true.
		addRoute( "addFeatures", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				return rs.addFeatures( serverConnectionInfo.getBaseUrl( ), PORTAL_TID, serviceName
						,	pathParams.getInteger( LAYER_ID )
						,	serverConnectionInfo.getUserName( )
						,	serverConnectionInfo.isAdminOrOwner( )
						,	serverConnectionInfo.getPrivileges( )
						,	params.optString( "features" )
						,	params.optBoolean( "rollbackOnFailure", true )
						);
			}
		} );
				
		// objectIds, uniqueIds, where, geometry, inSR and spatialRel are body strings, each ""
		// when absent. rollbackOnFailure and returnDeleteResults default to true, async and
		// useUniqueIds to false.
		addRoute( "deleteFeatures", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				return rs.deleteFeatures( PORTAL_TID, serviceName
						,	pathParams.getInteger( LAYER_ID )
						,	serverConnectionInfo.getUserName( )
						,	serverConnectionInfo.isAdminOrOwner( )
						,	serverConnectionInfo.getPrivileges( )
						,	serverConnectionInfo.getBaseUrl( )
						,	params.optString( "objectIds" )		
						,	params.optString( "uniqueIds" )		
						,	params.optString( "where" )		
						,	params.optString( "geometry" )		
						,	params.optString( "inSR" )			
						,	params.optString( "spatialRel" )	
						,	params.optBoolean( "rollbackOnFailure", true )
						,	params.optBoolean( "returnDeleteResults", true )
						,	params.optBoolean( "async", false )		
						,	params.optBoolean( "useUniqueIds", false )
						);
			}
		} );
		
		// useUniqueIds comes before rollbackOnFailure here; the order of the two booleans must
		// follow the resource signature.
		addRoute( "updateFeatures", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				return rs.updateFeatures( serverConnectionInfo.getBaseUrl( ), PORTAL_TID, serviceName
											, pathParams.getInteger( LAYER_ID )
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getPrivileges( )
											, params.optString( "features" )
											, params.optBoolean( "useUniqueIds", false )
											, params.optBoolean( "rollbackOnFailure", true ));
			}
		} );
		
		// calcExpression and where are passed as body strings; async defaults to false.
		addRoute( "calculate", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				return rs.calculate( PORTAL_TID, serviceName
						,	pathParams.getInteger( LAYER_ID )
						,	serverConnectionInfo.getUserName( )
						,	serverConnectionInfo.isAdminOrOwner( )
						,	serverConnectionInfo.getPrivileges( )
						,	serverConnectionInfo.getBaseUrl( )
						,	params.optString( "calcExpression" )
						,	params.optString( "where" )
						,	params.optBoolean( "async", false )
						);
			}
		} );

		// sql and sqlType are required: getString throws JSONException when either is missing,
		// which handle reports as a 500.
		addRoute( "validateSQL", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.validate( PORTAL_TID, serviceName
												, pathParams.getInteger( LAYER_ID )
												, params.getString( "sql" )
												, params.getString( "sqlType" )
												).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// This route reads format from the body with optString, not the format held in PathParams,
		// so a request without that body key passes "".
		addRoute( "", "layers/:" + LAYER_ID + "/lod", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestLODResource rs = new RestLODResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.describe( PORTAL_TID, serviceName, pathParams.getInteger( LAYER_ID ), params.optString( "format" ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Layer-level views takes the layer id in place of the caller identity that the
		// service-level views receives.
		addRoute( "", "layers/:" + LAYER_ID + "/views", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.views( PORTAL_TID, serverConnectionInfo.getBaseUrl( ), serviceName, pathParams.getInteger( LAYER_ID ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Layer-level counterpart of the service sources route, keyed by the layer id.
		addRoute( "", "layers/:" + LAYER_ID + "/sources", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.sources( PORTAL_TID,serverConnectionInfo.getBaseUrl( ), serviceName, pathParams.getInteger( LAYER_ID ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// The feature id stays a String while the layer id is parsed to int. The format argument
		// is fixed to json.
		addRoute( "", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureResource rs = new RestFeatureResource( );
				return rs.describeFeature( PORTAL_TID
										, serviceName
										, pathParams.getInteger( LAYER_ID )
										, pathParams.getString( FEATURE_ID )
										, serverConnectionInfo.getUserName( )
										, serverConnectionInfo.isAdminOrOwner( )
										, serverConnectionInfo.getPrivileges( )
										, "json"
										);
			}
		} );

		// Makes the same describeFeature call as the feature route above, including the fixed json
		// format.
		addRoute( "", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID + "/htmlPopup", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureResource rs = new RestFeatureResource( );
				return rs.describeFeature( PORTAL_TID
										, serviceName
										, pathParams.getInteger( LAYER_ID )
										, pathParams.getString( FEATURE_ID )
										, serverConnectionInfo.getUserName( )
										, serverConnectionInfo.isAdminOrOwner( )
										, serverConnectionInfo.getPrivileges( )
										, "json"
										);
			}
		} );

		// Lists a feature's attachments; returnMetadata defaults to false.
		addRoute( "", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID + "/attachments", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureResource rs = new RestFeatureResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.listAttachments( PORTAL_TID
													, serviceName
													, pathParams.getInteger( LAYER_ID )
													, pathParams.getString( FEATURE_ID )
													, serverConnectionInfo.getUserName( )
													, serverConnectionInfo.isAdminOrOwner( )
													, params.optBoolean( "returnMetadata", false ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// When the body has an attachment object, the file at its uploadedFilePath is opened and
		// streamed to the resource. Without one, the stream, content type and client file name are
		// passed as null alongside uploadId and keywords.
		addRoute( "addAttachment", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureResource rs = new RestFeatureResource( );
				InputStream attachment = null;
				JSONObject attachmentInfo = null;
				try
				{
					if ( params.has( "attachment" ) )
					{
						// getJSONObject throws if attachment is not an object, and FileInputStream
						// throws if the path cannot be opened; either ends as a 500.
						attachmentInfo = params.getJSONObject( "attachment" );
						attachment = new FileInputStream( attachmentInfo.getString( "uploadedFilePath" ) );
					}
					return rs.addAttachment( serverConnectionInfo.getBaseUrl( )
											, PORTAL_TID
											, serviceName
											, pathParams.getInteger( LAYER_ID )
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getPrivileges( )
											, pathParams.getString( FEATURE_ID )
											, attachmentInfo != null ? attachmentInfo.optString( "contentType" ) : null
											, attachmentInfo != null ? attachmentInfo.optString( "clientFileName" ) : null
											, attachment
											, params.optString( "uploadId" )
											, params.optString( "keywords" )
											);
				}
				finally
				{
					// The stream is closed only after addAttachment returns, so the resource must
					// finish reading it within that call. The finally block also runs when the
					// call throws.
					if ( attachment != null )
						attachment.close( );
				}
			}
		} );

		// Same upload handling as addAttachment, plus attachmentId from the body through optInt,
		// which yields 0 when absent.
		addRoute( "updateAttachment", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureResource rs = new RestFeatureResource( );
				InputStream attachment = null;
				JSONObject attachmentInfo = null;
				try
				{
					if ( params.has( "attachment" ) )
					{
						attachmentInfo = params.optJSONObject( "attachment" );
						attachment = new FileInputStream( attachmentInfo.getString( "uploadedFilePath" ) );
					}
					return rs.updateAttachment( serverConnectionInfo.getBaseUrl( )
											, PORTAL_TID
											, serviceName
											, pathParams.getInteger( LAYER_ID )
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getPrivileges( )
											, pathParams.getString( FEATURE_ID )
											, params.optInt( ATTACHMENT_ID )
											, attachmentInfo != null ? attachmentInfo.optString( "contentType" ) : null
											, attachmentInfo != null ? attachmentInfo.optString( "clientFileName" ) : null
											, attachment
											, params.optString( "uploadId" )
											, params.optString( "keywords" )
											);
				}
				finally
				{
					// Closed after updateAttachment returns or throws, so the file handle never
					// outlives the request.
					if ( attachment != null )
						attachment.close( );
				}
			}
		} );
		
		// The id list is read from attachmentIds, built as ATTACHMENT_ID plus "s";
		// rollbackOnFailure defaults to true.
		addRoute( "deleteAttachments", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureResource rs = new RestFeatureResource( );
				return rs.deleteAttachments( serverConnectionInfo.getBaseUrl( )
											, PORTAL_TID
											, serviceName
											, pathParams.getInteger( LAYER_ID )
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getPrivileges( )
											, pathParams.getString( FEATURE_ID )
											, params.optString( ATTACHMENT_ID + "s" )
											, params.optBoolean( "rollbackOnFailure", true ) );
			}
		} );
		
		// All three ids come from the path, with layer and attachment parsed as int. The optional
		// w is passed as an Integer, or null when the key is absent; optInt gives 0 for a
		// non-numeric value.
		addRoute( "", "layers/:" + LAYER_ID + "/features/:" + FEATURE_ID + "/attachments/:" + ATTACHMENT_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestAttachmentResource rs = new RestAttachmentResource( );
				return rs.describe( PORTAL_TID
								  , serviceName
								  , pathParams.getInteger( LAYER_ID )
								  , pathParams.getString( FEATURE_ID )
								  , pathParams.getInteger( ATTACHMENT_ID )
								  , serverConnectionInfo.getUserName( )
								  , serverConnectionInfo.isAdminOrOwner( )
								  , serverConnectionInfo.getPrivileges( )
								  , params.has( "w" ) ? params.optInt( "w" ) : null
								  , pathParams.getString( "format" ) );
			}
		} );

		// Service-level append: upsert, useGlobalIds and rollbackOnFailure default to false, while
		// skipAttachmentInserts and skipAttachmentUpdates default to true.
		addRoute( "append", "", new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.append( PORTAL_TID
											, serviceName
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getPrivileges( )
											, serverConnectionInfo.getBaseUrl( )
										, params.optString("layers")
										, params.optString("layerMappings")
										, params.optString("appendSourceFilter")
										, params.optString("edits")
										, params.optBoolean("upsert", false)
										, params.optBoolean("useGlobalIds", false)
										, params.optString("appendUploadId")
										, params.optString("appendItemId")
										, params.optString("portalItemUrl")
										, params.optString("portalToken")
										, params.optString("serverKey")
										, params.optString("appendUploadFormat")
										, params.optBoolean("rollbackOnFailure", false)
										, params.optBoolean("skipAttachmentInserts", true)
										, params.optBoolean("skipAttachmentUpdates", true)
												).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Layer-level append adds source table, field mappings and skip flags. updateGeometry and
		// the two attachment skip flags default to true; the other skip flags, upsert,
		// useGlobalIds, truncateExisting and rollbackOnFailure default to false.
		addRoute( "append", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				String response = rs.append( PORTAL_TID
											, serviceName
											, pathParams.getInteger( LAYER_ID )
											, serverConnectionInfo.getUserName( )
											, serverConnectionInfo.isAdminOrOwner( )
											, serverConnectionInfo.getPrivileges( )
											, serverConnectionInfo.getBaseUrl( )
											, params.optString( "sourceTableName" )
											, params.optString( "fieldMappings" )
											, params.optString( "edits" )
											, params.optString( "appendSourceInfo" )
											, params.optBoolean( "upsert", false )
											, params.optBoolean( "skipInserts", false )
											, params.optBoolean( "skipUpdates", false )
											, params.optBoolean( "skipDeletes", false )
											, params.optBoolean( "useGlobalIds", false )
											, params.optBoolean( "updateGeometry", true )
											, params.optBoolean( "truncateExisting", false )
											, params.optString( "layerMappings" )
											, params.optString( "appendSourceFilter" )
											, params.optString( "appendFields" )
											, params.optString( "upsertMatchingField" )
											, params.optString( "appendUploadId" )
											, params.optString( "appendItemId" )
											, params.optString( "portalItemUrl" )
											, params.optString( "portalToken" )
											, params.optString( "serverKey" )
											, params.optString( "appendUploadFormat" )
											, params.optString( "appendAttachmentsInfo" )
											, params.optBoolean( "rollbackOnFailure", false )
											  , params.optBoolean( "skipAttachmentInserts", true )
											  , params.optBoolean( "skipAttachmentUpdates", true )
											).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Uses the layer query's context keys, sent to queryTopFeatures.
		addRoute( "queryTopFeatures", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
                    .put( "tid", PORTAL_TID )
                    .put( "featureServiceName", serviceName )
                    .put( "layerId", pathParams.getInteger( LAYER_ID ) )
                    .put( "userName", serverConnectionInfo.getUserName( ) )
                    .put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
                    .put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
                    .put( "format", pathParams.getString( "format" ) );
				sdsRequest.setRequestProperties( jsonObj );
				return rs.queryTopFeatures(sdsRequest );
			}
		} );

		// Besides the usual context, orderByFields is put explicitly; when the client omits it,
		// the key is set to "" rather than left out.
		addRoute( "queryAttachments", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				JSONObject jsonObj = new JSONObject( params.toString( ) )
                    .put( "tid", PORTAL_TID )
                    .put( "featureServiceName", serviceName )
                    .put( "layerId", pathParams.getInteger( LAYER_ID ) )
                    .put( "userName", serverConnectionInfo.getUserName( ) )
                    .put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
                    .put( "baseUrl", serverConnectionInfo.getBaseUrl( ) )
                    .put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
                    .put( "format", pathParams.getString( "format" ) )
					.put( "orderByFields", params.optString( "orderByFields" ) );
				sdsRequest.setRequestProperties( jsonObj );
				return rs.queryAttachments(sdsRequest );
			}
		} );

		// Static metadata lookup; a null result is stored as null response bytes rather than
		// serialized.
		addRoute( "metadata", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				String response = RestFeatureLayerResource.getLayerMetadata( PORTAL_TID, serviceName, pathParams.getInteger( LAYER_ID ) );
				SDSResponse sdsResponse = new SDSResponse( );
				sdsResponse.setResponseBytes( response == null ? null : response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// async defaults to true; the returned JSONObject is serialized to UTF-8.
		addRoute( "updateLayerMetadata", "layers/:" + LAYER_ID, new SDSAction( )
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureLayerResource rs = new RestFeatureLayerResource( );
				SDSResponse sdsResponse = new SDSResponse( );
				JSONObject response = rs.updateLayerMetadata( PORTAL_TID
						, serviceName
						, pathParams.getInteger( LAYER_ID )
						, serverConnectionInfo.getBaseUrl( )
						, params.optString( "metadata" )
						, params.optBoolean( "async", true ) );
				sdsResponse.setResponseBytes( response.toString( ).getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );

		// Turns off response compression on the shared sdsRequest before the resource runs, then
		// builds the properties in the property-bag style without baseUrl or layerId.
		addRoute( "", "serverGen", new SDSAction()
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				sdsRequest.setCompressResponse(false);
				RestFeatureServiceResource rs = new RestFeatureServiceResource();
				JSONObject jsonObj = new JSONObject( params.toString( ) );
				jsonObj.put( "tid", PORTAL_TID );
				jsonObj.put( "featureServiceName", serviceName );
				jsonObj.put( "userName", serverConnectionInfo.getUserName( ) );
				jsonObj.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) );
				jsonObj.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) );
				jsonObj.put( "format", pathParams.getString( "format" ) );

				sdsRequest.setRequestProperties( jsonObj );
				return rs.serverGen(sdsRequest);
			}
		} );

		// Passes only the service name and the path-level format.
		addRoute( "", "relationships", new SDSAction()
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				RestFeatureServiceResource rs = new RestFeatureServiceResource();
				SDSResponse sdsResponse = new SDSResponse();
				String response = rs.relationships( PORTAL_TID, serviceName, pathParams.getString( "format" ) ).toString( );
				sdsResponse.setResponseBytes( response.getBytes( UTF_8 ) );
				return sdsResponse;
			}
		} );
		
		// Service-level contingent values query in property-bag style, with the properties object
		// built inline.
		addRoute( "queryContingentValues", "", new SDSAction() {
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception {
				RestFeatureServiceResource rs = new RestFeatureServiceResource();
				sdsRequest.setRequestProperties( new JSONObject( params.toString( ) )
					.put( "tid", PORTAL_TID )
					.put( "featureServiceName", serviceName )
					.put( "userName", serverConnectionInfo.getUserName( ) )
					.put( "adminOrOwner", serverConnectionInfo.isAdminOrOwner( ) )
					.put( "portalPrivileges", serverConnectionInfo.getPrivileges( ) )
					.put( "format", pathParams.getString( "format" ) ) );
				return rs.queryContingentValues( sdsRequest );
			}
		});

		// Takes the layer id and format from PathParams and returns the resource's SDSResponse as
		// is; fieldGroups below works the same way.
		addRoute( "contingentValues", "layers/:" + LAYER_ID, new SDSAction()
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				return new RestFeatureLayerResource().contingentValues( PORTAL_TID, serviceName, pathParams.getInteger( LAYER_ID ), pathParams.getString( "format" ) );
			}
		} );

		addRoute( "fieldGroups", "layers/:" + LAYER_ID, new SDSAction()
		{
			@Override
			public SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception
			{
				return new RestFeatureLayerResource().fieldGroups( PORTAL_TID, serviceName, pathParams.getInteger( LAYER_ID ), pathParams.getString( "format" ) );
			}
		} );
	}

	/**
	 * Called only from the static initializer, so routes is complete before any instance exists to
	 * call handle.
	 */
	private static void addRoute( String operation, String path, SDSAction sdsAction )
	{
		routes.add( new RouteEntry( operation, path, sdsAction ) );
	}

	/**
	 * Immutable pairing of an operation name, a path pattern and the action that serves them.
	 */
	private static class RouteEntry
	{
		private final SDSAction action;
		private final String operation;
		private final String path;

		public RouteEntry( String operation, String path, SDSAction action )
		{
			this.operation = operation;
			this.path = path;
			this.action = action;
		}

		/**
		 * Both the operation test and the path test must pass. The operation comparison ignores
		 * case, so Query matches query, and "*" accepts any name.
		 */
		private boolean matches( String operation, String path )
		{
			boolean match = false;
			if ( this.operation.equalsIgnoreCase( "*" ) || this.operation.equalsIgnoreCase( operation ) )
			{
				match = matchPath( path );
			}
			return match;
		}

		// Segments starting with ':' are placeholders and match any value.
		private boolean matchPath( String path )
		{
			// Both sides are split the same way, so a leading slash on either is ignored. Example:
			// /layers/3 against layers/:layerId gives [layers, 3] and [layers, :layerId].
			String[] expectedPathParts = pathParts( this.path );
			String[] actualPathParts = pathParts( path );
			// Different segment counts never match, so layers/3 cannot reach the
			// layers/:layerId/lod route.
			if ( expectedPathParts.length != actualPathParts.length )
				return false;
			for ( int i = 0 ; i < expectedPathParts.length ; ++i )
			{
				// A literal segment must equal the request segment ignoring case; only when they
				// differ does the placeholder test decide.
				if ( !expectedPathParts[i].equalsIgnoreCase( actualPathParts[i] ) )
				{
					if ( !expectedPathParts[i].startsWith( ":" ) )
						return false;
				}
			}
			return true;
		}

		public SDSAction getAction( )
		{
			return action;
		}

		public String getPath( )
		{
			return path;
		}
	}

	/**
	 * Strips one leading slash and splits on '/'. String.split drops trailing empty strings, so
	 * layers/3/ gives [layers, 3]; an empty path gives one empty segment, which is how routes with
	 * path "" match the service root.
	 */
	private static String[] pathParts( String path )
	{
		String[] pathParts;
		if ( path.startsWith( "/" ) )
		{
			pathParts = path.substring( 1 ).split( "/" );
		}
		else
		{
			pathParts = path.split( "/" );
		}
		return pathParts;
	}

	/**
	 * Each route supplies an anonymous subclass. Actions may throw any exception, and handle maps
	 * them to HTTP status codes.
	 */
	private static abstract class SDSAction
	{
		public abstract SDSResponse handleRequest( String serviceName, PathParams pathParams, JSONObject params, ServerConnectionInfo serverConnectionInfo, SDSRequest sdsRequest ) throws Exception;
	}

	/**
	 * Read-only view over the map built by pathParamsFor; the map is held, not copied.
	 */
	private static class PathParams
	{
		private final Map<String, String> params;

		public PathParams( Map<String, String> pathParams )
		{
			this.params = pathParams;
		}

		/**
		 * Integer.valueOf throws NumberFormatException for a missing key or non-numeric text, for
		 * example layers/abc; the result is unboxed to int.
		 */
		public int getInteger( String key )
		{
			return Integer.valueOf( params.get( key ) );
		}

		public String getString( String key )
		{
			// Returns null for a name the route did not capture.
			return params.get( key );
		}
	}

    /**
     * Applies the per-object rewrite to each element. A null array, as optJSONArray returns for a
     * missing key, leaves nothing to do, and getJSONObject throws if an element is not an object.
     */
    private static void updateCurrentVersion(JSONArray ja) {
        if (ja == null) {
            return;
        }
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            updateCurrentVersion(jo);
        }
    }
    
    // Writes a positive currentVersion as a raw number with at least one fraction digit.
    private static void updateCurrentVersion(JSONObject jo) {
        if (jo == null) {
            return;
        }
        // optDouble yields NaN when currentVersion is missing or not numeric, and NaN > 0 is
        // false, so such objects are left alone; zero and negative values are also kept as they
        // are.
        double d = jo.optDouble("currentVersion");
        if (d > 0) {
            // Locale.ENGLISH fixes '.' as the decimal separator whatever the server's default
            // locale. With at least one fraction digit, 11 prints as 11.0 and 10.91 as 10.91.
            final NumberFormat f = NumberFormat.getInstance(Locale.ENGLISH);
            f.setMinimumFractionDigits(1);
            // The value is replaced by a JSONString, whose toJSONString output org.json writes
            // verbatim without quotes; stored as a plain double, 11.0 would be written as 11.
            jo.put("currentVersion", (JSONString) () -> f.format(d));
        }
    }
}
