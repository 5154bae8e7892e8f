/*
 * Serves admin REST requests for one KnowledgeGraphServer service. service() records request
 * statistics, checks read-only mode, then dispatches on the operation token to refresh, status,
 * updateDefinition or updateFeature; any other case describes the service as HTML or JSON. Each
 * path builds an admin view and runs it through a StaticResourceTemplate or OperationTemplate,
 * which calls back for the resource or operation result and for the attributes handed to the JSP.
 * Both update operations share one routine: it takes a service lock, stops the service and sends
 * the delta to the knowledge admin resource. In a finally step it restarts the service and clears
 * the REST and admin REST caches.
 */
package com.esri.arcgis.rest.handler.root.admin.knowledgeserver;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.services.FQServiceName;
import com.esri.arcgis.discovery.admin.services.ServiceManager;
import com.esri.arcgis.discovery.admin.system.handlers.RestConfigManager;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.statistics.StatLogCode;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.arcgis.rest.framework.HttpException;
import com.esri.arcgis.rest.framework.RFormat;
import com.esri.arcgis.rest.framework.RHandler;
import com.esri.arcgis.rest.framework.RRequest;
import com.esri.arcgis.rest.framework.RView;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.root.admin.AdminUtil;
import com.esri.arcgis.rest.handler.templates.OperationTemplate;
import com.esri.arcgis.rest.handler.templates.StaticResourceTemplate;
import com.esri.arcgis.rest.handler.util.ClientAppUtil;
import com.esri.arcgis.rest.server.AGSConnectorFactory;
import com.esri.arcgis.rest.server.AGSResponse;
import com.esri.arcgis.rest.server.cache.CacheFactory;
import com.esri.arcgis.rest.server.knowledgeserver.KnowledgeServiceClient;
import com.esri.arcgis.rest.service.kgs.KGSConnectionInfo;
import com.esri.kgs.core.rest.resources.PortalUserInfo;
import com.esri.kgs.core.rest.resources.RestKnowledgeAdminServicesResource;
import com.esri.kgs.core.service.lock.KGServiceLock;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

public class AdminKnowledgeServerHandler implements RHandler
{
  /**
   * Fetched once at construction and used to stop and restart the service around every update.
   */
  private final ServiceManager serviceMgr;
  
  /**
   * The same constant is passed to describe, to the service lock and to both update calls.
   */
  private static final String PORTAL_TID = "PORTAL_TID";

  public AdminKnowledgeServerHandler()
  {
    try {
      // An AdminException here becomes a RuntimeException, so the handler cannot be built without
      // site access.
      serviceMgr = SiteManager.getInstance().getServiceManager();
    } catch (AdminException e) {
      throw new RuntimeException("Unable to access site", e);
    }
  }

  @Override
  public void service( RRequest rreq ) throws IOException, ServletException {
    // Runs before any token is read, so every operation, including the default describe, goes
    // through this check first.
    ClientAppUtil.verifyAndAddOwnerRole( rreq );  
    final String folderName = rreq.getNamedToken( "folderName" );
    final String serviceName = rreq.getNamedToken( "serviceName" );
    final String serviceType = rreq.getNamedToken( "serviceType" );
    // Only the statistics name uses this split: "Graphs/MyKG" gives "MyKG", and a bare "MyKG"
    // stays "MyKG". The methods below receive the full serviceName.
    String[] split = serviceName.split("/");
    String fqServiceName = ServiceNameBuilder.buildClassicFQServiceName( folderName, split.length > 1 ? split[1] : split[0], "KnowledgeGraphServer" );
    Logger logger = LoggerFactory.getLogger( fqServiceName, PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir( false ), PathFinder.getDefaultStatsDir() );
    logger.stat( StatLogCode.REQUEST_RECEIVED, fqServiceName );
    long startTime = System.currentTimeMillis(); 
    
    try
    {
      String operation = rreq.getNamedToken( RRequest.OPERATION_TOKEN);
  
      if (operation != null)
      {      
        // Only updateDefinition and updateFeature are refused when the server is read-only; the
        // other operations are not checked here.
        if( ClientAppUtil.isEditingAllowedForServer() == false && rreq.isOperationInList( new String[]{ "updateDefinition", "updateFeature" } ) )
          throw new HttpException( 403, "Server is in Read-only mode with service editing disabled" );
        
        // An operation not matched here falls through to the describe path below, as does a
        // request with no operation.
        switch (operation) 
        {
          case "refresh":
            refresh( rreq, folderName, serviceName, serviceType );
            // The operation branches return before the SUCCESS stat. Their timing is still written
            // by the finally block.
            return;
          case "status":
            status( rreq, serviceName, serviceType );
            return;
          case "updateDefinition":
            updateDefinition( rreq, serviceName );
            return;
          case "updateFeature":
            updateFeature( rreq, serviceName );
            return;
        }
      }
  
      knowledgeGraphService( rreq, serviceName );
      logger.stat( StatLogCode.SUCCESS, fqServiceName );
    }
    catch( Exception e)
    {
      logger.stat( StatLogCode.FAILED, fqServiceName );
      // Rethrowing after the FAILED stat keeps the original exception for the framework, and the
      // method's throws clause still covers it.
      throw e;
    }
    finally
    {
      long stopTime = System.currentTimeMillis();
      // Elapsed milliseconds are logged as seconds, e.g. 1250 ms becomes 1.25.
      logger.stat( StatLogCode.RESPONSE_TIME, fqServiceName, ( ( stopTime - startTime ) / 1000.0 ) );
    }
  } 

  private void knowledgeGraphService( final RRequest rreq, final String serviceName )  throws ServletException, IOException
  {
    RView view = AdminUtil.newAdminView( RView.appFilePath( "/admin/kgs/knowledgeserver.jsp"), serviceName + " (KnowledgeGraphServer)" );

    final KnowledgeServiceClient knowledgeServiceClient = new KnowledgeServiceClient( serviceName );
    // Index 0 is the folder, given to the admin resource, and index 1 is the bare name, used in
    // the describe call.
    final String[] folderService = RUtil.splitServiceName( serviceName );
    final String trueServiceName = folderService[1];
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config( rreq, view );
    cfg.supportedFormats( RFormat.HTML, RFormat.JSON );
    new StaticResourceTemplate( cfg )
    {
      @Override
      protected Map<String,Object> requestAttributes( JSONObject response )
      {
        // The JSP gets both the client object and the describe JSON under these attribute names.
        return RUtil.toMap( "knowledgeServiceClient", knowledgeServiceClient, "serviceInfo", response );
      }

      @Override
      protected JSONObject doResource()
      {
        try
        {
          // Privileges are set on the request before the AGS input and portal user info are built
          // from it.
          ClientAppUtil.setPortalUserPrivileges( rreq );

          PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo( ClientAppUtil.createAGSInput( rreq ) );
          RestKnowledgeAdminServicesResource asr = new RestKnowledgeAdminServicesResource( portalUserInfo, folderService[0] );
          JSONObject kgService = asr.describe(PORTAL_TID, trueServiceName );

          // Parsing the text again gives a new org.json object that is separate from the one
          // describe returned.
          return new JSONObject( kgService.toString() );
        }
        catch( Exception e )
        {
          // Failures come back as error JSON inside the normal view rather than as a thrown
          // exception.
          return RUtil.errorJson( new HttpException( e.getLocalizedMessage() ), rreq );
        }
      }
    }.execute();
  }

  private void status( final RRequest rreq, final String serviceName, final String serviceType ) throws ServletException, IOException
  {
    RView view = AdminUtil.newAdminView( ClientAppUtil.clientFilePath( "/knowledgeserver/admin/json.jsp" ), "Status" );
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config( rreq, view );

    new StaticResourceTemplate( cfg ) {
      @Override
      protected JSONObject doResource()
      {
        // A null config means the connector found no service, and the status is reported as
        // Stopped.
        JSONObject service = AGSConnectorFactory.getConnector().getServiceConfigJSON( serviceName, serviceType );
        JSONObject response = new JSONObject();
        response.put("name", serviceName);
        if ( service != null )
        {
          String configuredState = service.getString("configuredState");
          // The state is compared case-insensitively. Any value other than STARTED, such as
          // STOPPED, maps to "Stopped". getString throws if configuredState is missing.
          response.put( "status", configuredState.equalsIgnoreCase( "STARTED" ) ? "Started" : "Stopped" );
        }
        else
        {
          response.put( "status", "Stopped" );
        }
        return response;
      }

      @Override
      protected Map<String, Object> requestAttributes( JSONObject response )
      {
        return RUtil.toMap( "json", response );
      }
    }.execute();
  }

  protected void refresh( final RRequest rreq, final String folderName, final String serviceName, final String serviceType ) throws ServletException, IOException
  {
    RView view = AdminUtil.newAdminView( ClientAppUtil.clientFilePath( "/knowledgeserver/admin/json.jsp" ), "Refresh" );
    StaticResourceTemplate.Config cfg = new StaticResourceTemplate.Config( rreq, view );

    new StaticResourceTemplate( cfg )
    {
      @Override
      protected JSONObject doResource()
      {
        try 
        {
          // Clears the connector's cache for this folder, name and type; the result is success
          // JSON with true.
          AGSConnectorFactory.getConnector().clearServiceCache( folderName, serviceName, serviceType );
          return RUtil.successJson( true );
        }
        catch( Exception e ) 
        {
          return RUtil.errorJson( new HttpException( "Unable to clear cache for " + serviceName, e ), rreq );
        }
      }

      @Override
      protected Map<String,Object> requestAttributes( JSONObject response )
      {
        return RUtil.toMap( "json", response );
      }
    }.execute();
  }

  private void updateDefinition( final RRequest rreq, final String serviceName )  throws ServletException, IOException 
  {
    RView view = AdminUtil.newAdminView( ClientAppUtil.clientFilePath( "/knowledgeserver/admin/postJson.jsp" ), "Update Definition" );
    // Only POST requests are accepted. The two messages label parameter errors and execution
    // errors for this operation.
    OperationTemplate.Config cfg = new OperationTemplate.Config( rreq, view ).postOnly( true ).paramsErrorMessage( "Unable to perform update definition operation" ).executionErrorMessage( "Error performing update definition operation" );
    new OperationTemplate(cfg) 
    {
      @Override
      protected AGSResponse doOperation( JSONObject params ) 
      {
        // The operation name string picks which admin resource update call is made.
        return executeUpdateServiceDefinition( serviceName, "updateDefinition", rreq, params );
      }

      @Override
      protected Map<String,Object> requestAttributes( AGSResponse response ) 
      {
        return RUtil.toMap( "operation", "updateDefinition", "json", response.toResponseJson() );
      }
    }.execute();
  }

  private void updateFeature( final RRequest rreq, final String serviceName )  throws ServletException, IOException 
  {
    RView view = AdminUtil.newAdminView( ClientAppUtil.clientFilePath( "/knowledgeserver/admin/postJson.jsp" ), "Update Feature" );
    OperationTemplate.Config cfg = new OperationTemplate.Config( rreq, view ).postOnly( true ).paramsErrorMessage( "Unable to perform update feature operation" ).executionErrorMessage( "Error performing update feature operation" );
    new OperationTemplate(cfg)
    {
      @Override
      protected AGSResponse doOperation( JSONObject params ) 
      {
        return executeUpdateServiceDefinition( serviceName, "updateFeature", rreq, params );
      }

      @Override
      protected Map<String,Object> requestAttributes( AGSResponse response ) 
      {
        return RUtil.toMap( "operation", "updateFeature", "json", response.toResponseJson() );
      }
    }.execute();
  }
  
  /**
   * Accepts serviceName as "folder/name" or as a bare "name" in the root folder.
   */
  private AGSResponse executeUpdateServiceDefinition( String serviceName, String operationName, RRequest rreq, JSONObject params )
  {
    List<FQServiceName> serviceNames = new ArrayList<>();
    String[] folderAndServiceName = RUtil.splitServiceName( serviceName );
    serviceNames.add(new FQServiceName(folderAndServiceName[0], folderAndServiceName[1], "KnowledgeGraphServer"));
    // Try-with-resources closes the lock before the finally block runs, so the restart happens
    // after the lock is released. If the lock constructor throws, the finally still runs.
    try( KGServiceLock kgServiceLock = new KGServiceLock(PORTAL_TID, folderAndServiceName[0], folderAndServiceName[1] ) )
    {
      // The service is stopped before the definition changes and is started again only in the
      // finally block.
      serviceMgr.stopServices( serviceNames );
      final JSONObject inputParams = serviceDefDeltaFromParams( rreq, params );
      ClientAppUtil.setPortalUserPrivileges( rreq );
      PortalUserInfo portalUserInfo = KGSConnectionInfo.createPortalUserInfo( ClientAppUtil.createAGSInput( rreq ) );
      RestKnowledgeAdminServicesResource adminResource = new RestKnowledgeAdminServicesResource( portalUserInfo, folderAndServiceName[0] );
      // Any operation name other than "updateDefinition" calls updateFeature.
      JSONObject response = operationName.equals("updateDefinition" ) ? adminResource.updateDefinition( PORTAL_TID, folderAndServiceName[1], inputParams ) : adminResource.updateFeature( PORTAL_TID, folderAndServiceName[1], inputParams );
      return AGSResponse.newInstance( response.toString().getBytes( StandardCharsets.UTF_8 ), null );
    }
    catch( Exception e )
    {
      // Every failure, from locking, stopping or updating, reaches the caller as an HttpException
      // that carries only its localized message.
      throw new HttpException( e.getLocalizedMessage() );
    }  
    finally
    {
      // If the restart throws, that exception replaces the response or pending exception. For
      // example, a successful updateDefinition followed by a failed start reaches the caller as
      // "Unable to restart …".
      restartService( serviceNames, serviceName, operationName );
    }  
  }  

  private JSONObject serviceDefDeltaFromParams( final RRequest rreq, final JSONObject params )
  {
    // The operation name doubles as a parameter key. {"updateFeature":{…}} gives the inner object
    // for updateFeature, while params without that key are used whole as the delta.
    String paramName = rreq.getNamedToken( RRequest.OPERATION_TOKEN );
    final JSONObject delta;
    if( params.has(paramName ) )
      delta = params.optJSONObject( paramName );
    else
      delta = params;
    return delta;
  }
  
  private void clearRestCache( final String serviceName )
  {
    String folderName = null;
    String serviceNameOnly;
    if ( serviceName.contains( "/" ) )
    {
      // With more than one slash, only the first two parts are used: "a/b/c" gives folder "a" and
      // name "b".
      String[] serviceNameParts = serviceName.split( "/" );
      folderName = serviceNameParts[0];
      serviceNameOnly = serviceNameParts[1];
    }
    else
      serviceNameOnly = serviceName;

    // Clears the REST cache entry first, then the admin REST cache below.
    CacheFactory.getCache().clear( RUtil.getCacheKey( folderName, serviceNameOnly, "KnowledgeGraphServer" ) );

    // Admin Rest cache
    try
    {
      RestConfigManager.clearRestCache( folderName, serviceNameOnly, "KnowledgeGraphServer" );
    }
    catch( AdminException ex )
    {
      // An admin cache failure is only logged at FINEST and does not reach the caller.
      RUtil.logger().log( Level.FINEST, "Clear cache from " 
                                        + folderName + "/" + serviceNameOnly 
                                        + "/KnowledgeGraphServer"
                                        + " admin failed to clear cache.", ex );
    }
  }

  private void restartService(List<FQServiceName> serviceNames, String serviceName, String operationName )
  {
    try
    {
      // Runs whether the update succeeded or failed, so a stopped service gets a start attempt in
      // every case.
      serviceMgr.startServices(serviceNames);
    }
    catch( AdminException e )
    {
      // A failed restart is logged and reported to the caller.
      RUtil.logger().log( Level.SEVERE, "failed to restart " + serviceName + " after " + operationName + ".", e );
      throw new HttpException( "Unable to restart " + serviceName + " after " + operationName, e );
    }
    finally
    {
      // The caches are cleared even when the start fails, before the HttpException leaves this
      // method.
      clearRestCache(serviceName);
    } 
  }

}
