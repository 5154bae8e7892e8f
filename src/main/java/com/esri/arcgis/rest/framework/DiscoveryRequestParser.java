/*
 * Maps the path segments of a REST request onto the handler that will serve it, reading the
 * segments left to right. At each step nextToken takes the next segment into token and
 * tokenMatches tests it. What is found is recorded on the shared rreq as named tokens, an
 * operation token and breadcrumbs before a handler is chosen. doParseRequest first stores the web
 * context URL and then branches on the first segment. The admin branch descends through admin and
 * a helper per service type, and the knowledge-graph helpers chain further into the data model.
 */
package com.esri.arcgis.rest.framework;

import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.rest.framework.util.DiscoveryUrlUtil;
import com.esri.arcgis.rest.framework.util.RUtil;
import com.esri.arcgis.rest.handler.ClientRequestParser;
import com.esri.arcgis.rest.handler.root.admin.AdminHandler;
import com.esri.arcgis.rest.handler.root.admin.AdminLoginHandler;
import com.esri.arcgis.rest.handler.root.admin.AdminLogoutHandler;
import com.esri.arcgis.rest.handler.root.admin.AdminPropertiesHandler;
import com.esri.arcgis.rest.handler.root.admin.CacheHandler;
import com.esri.arcgis.rest.handler.root.admin.DiscoveryConnectorHandler;
import com.esri.arcgis.rest.handler.root.admin.ProxyRestAdminHandler;
import com.esri.arcgis.rest.handler.root.admin.ServicesAdminHandler;
import com.esri.arcgis.rest.handler.root.admin.ServicesDirectoryHandler;
import com.esri.arcgis.rest.handler.root.admin.featureserver.AdminFeatureServerHandler;
import com.esri.arcgis.rest.handler.root.admin.imageserver.AdminImageServerHandler;
import com.esri.arcgis.rest.handler.root.admin.interceptor.RestServerServicesInterceptorHandler;
import com.esri.arcgis.rest.handler.root.admin.knowledgeserver.AdminConstraintRuleHandler;
import com.esri.arcgis.rest.handler.root.admin.knowledgeserver.AdminDataModelHandler;
import com.esri.arcgis.rest.handler.root.admin.knowledgeserver.AdminKnowledgeServerHandler;
import com.esri.arcgis.rest.handler.root.info.InfoHandler;
import com.esri.arcgis.rest.handler.root.security.LoginHandler;
import com.esri.arcgis.rest.handler.root.security.LogoutHandler;
import com.esri.arcgis.rest.handler.root.self.SelfHandler;
import com.esri.arcgis.rest.handler.util.ClientUrlUtil;
import com.esri.arcgis.rest.server.featureserver.FeatureServiceClient;
import com.esri.arcgis.rest.server.util.ClientUtil;
import com.esri.arcgis.rest.service.DiscoveryAGSConnector;

import java.util.List;
import java.util.concurrent.Callable;

public class DiscoveryRequestParser
  extends ClientRequestParser
{
  /**
   * The connector is read once here and captured by the Callable, so the custom server object
   * types come from that connector whenever ClientUtil.passThruCache invokes the Callable for the
   * key Discovery.CustomServerObjectTokens.
   */
  public DiscoveryRequestParser()
  {
	  // A cached list of custom server object tokens
	   final DiscoveryAGSConnector connector = DiscoveryFactory.getConnector();
	   
	   this.customServerObjectTokens =  ClientUtil.passThruCache("Discovery.CustomServerObjectTokens", 
	      new Callable<List<String>>() {
	       @Override
	       public List<String> call() throws Exception {
	           return connector.getCustomServerObjectTypes();
	       }
	     });
  }
  
  @Override
  protected RHandler doParseRequest()
  {
	// The web context URL is looked up through ClientUtil.passThruCache under the key
	// WebContextURL, and the Callable below supplies the value when the cache calls it.
	String defaultWebContextUrl = ClientUtil.passThruCache("WebContextURL", new Callable<String>(){
		@Override
		public String call() throws Exception{
			String absoluteContextUrl = "";
			SystemProperties discoverySystemProperties = null;

			// Any failure while reading the system properties is swallowed, which leaves the
			// properties null so the URL falls back to the empty string.
			try{
				discoverySystemProperties = DiscoveryFactory.getConnector().getAdminClient().getSystemProperties();
			}
			catch(Exception e){
				// do nothing
			}

			if(discoverySystemProperties != null && discoverySystemProperties.has("WebContextURL")){
				// Only a single trailing slash is removed, so a value ending in /ctx/ becomes /ctx
				// and one ending in /ctx// becomes /ctx/.
				absoluteContextUrl = discoverySystemProperties.optString("WebContextURL", "");
				// removing the ending "/" if present
				if(absoluteContextUrl.endsWith("/"))
					absoluteContextUrl = absoluteContextUrl.substring(0, absoluteContextUrl.length() - 1);
			}

			return absoluteContextUrl;
		}
	});
	  
	rreq.setDefaultWebContextUrl(defaultWebContextUrl);
	  
    // A request with no path segments at all is handled the same way as one for services.
    if (tokens.isEmpty()) {
      return services();
    }
    
    nextToken();
    if (tokenMatches(new String[] { "services" })) {
      return services();
    }
    // Under info, an optional second segment selects healthcheck or serviceproperties; any other
    // second segment is consumed but ignored, and InfoHandler is returned in every case.
    if (tokenMatches(new String[] { "info" })) {
      if (!tokens.isEmpty()) {
        nextToken();
        
        if (tokenMatches(new String[] { "healthcheck" }))
        {
          // The healthcheck breadcrumb points at the URL built by DiscoveryUrlUtil.healthCheck
          // rather than at a bare name.
          String healthChkUrl = DiscoveryUrlUtil.healthCheck(rreq);
          setOperationTokenAndBreadcrumb(token, healthChkUrl);
        }
        if (tokenMatches(new String[] { "serviceproperties" })) {
          setOperationTokenAndBreadcrumb(token, "serviceproperties");
          // A third segment names the service type whose properties are wanted, so
          // info/serviceproperties/MapServer stores MapServer; without a third segment the named
          // token is all.
          if (!tokens.isEmpty())
          {
            nextToken();
            String serviceType = token;
            rreq.setNamedToken("serviceproperties", serviceType);
          }
          else
          {
            rreq.setNamedToken("serviceproperties", "all");
          }
        }
      }
      return new InfoHandler();
    }
    // One segment after self, if present, is consumed and not inspected.
    if (tokenMatches(new String[] { "self" }))
    {
      if (!tokens.isEmpty()) {
        nextToken();
      }
      return new SelfHandler();
    }
    if (tokenMatches(new String[] { "admin" })) {
      return admin();
    }
    if (tokenMatches(new String[] { "login" })) {
      return new LoginHandler();
    }
    if (tokenMatches(new String[] { "logout" })) {
      return new LogoutHandler();
    }
    // Null is returned for a first segment that matches none of the names above.
    return null;
  }
  
  /**
   * Marks the request as an admin request and routes on the next segment; with no segment, or with
   * one matching nothing here, the generic AdminHandler is returned.
   */
  private RHandler admin()
  {
    rreq.setNamedToken("admin", "admin");
    
    if (!tokens.isEmpty())
    {
      nextToken();
      if (tokenMatches(new String[] { "login" })) {
        return new AdminLoginHandler();
      }
      if (tokenMatches(new String[] { "logout" })) {
        return new AdminLogoutHandler();
      }
      // Under interceptor, any following segment is taken as the operation name without checking
      // it against a list.
      if (tokenMatches(new String[] { "interceptor" }))
      {
        if (!tokens.isEmpty())
        {
          nextToken();
          rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
        }
        return new RestServerServicesInterceptorHandler();
      }
      if (tokenMatches(new String[] { "services" }))
      {
        // The next segment is only peeked with tokens.get(0), not consumed, so adminServices can
        // still consume and match getEdits itself.
        boolean isNextTokenGetEdit = (!tokens.isEmpty()) && (tokens.get(0).equalsIgnoreCase("getEdits"));
        if (isNextTokenGetEdit) {
          return adminServices();
        }
        // The webhooks and service type checks below look at the segments that remain after the
        // extractor has run.
        ClientRequestParser.ServiceNameExtractor serviceNameExtractor = new ClientRequestParser.ServiceNameExtractor().invoke();
        
        String serviceType = serviceNameExtractor.getServiceType();
        
        // A webhooks segment goes to ProxyRestAdminHandler before the service type is considered
        // at all.
        if ((!tokens.isEmpty()) &&
          (!RUtil.isEmptyString(tokens.get(0))) && ("webhooks".equalsIgnoreCase(tokens.get(0))))
        {
          rreq.setNamedToken("webhooks", "webhooks");
          
          return new ProxyRestAdminHandler();
        }
        // Service types are compared case-insensitively through the (?i) regex flag, so
        // featureserver and FeatureServer both match.
        if (serviceType.matches("(?i)FeatureServer")) {
          return adminfeatureserver();
        }
        if (serviceType.matches("(?i)ImageServer")) {
          return adminImageServer();
        }
        if(serviceType.matches("(?i)KnowledgeGraphServer"))
          return adminKnowledgeServer();
        
        // A service type other than FeatureServer, ImageServer or KnowledgeGraphServer is passed
        // to throwInvalidUrlHE with true.
        rreq.throwInvalidUrlHE(true);
      }
      if (tokenMatches(new String[] { "cache" })) {
        return adminCache();
      }
      // properties/update sets the update operation; properties alone, or followed by any other
      // segment, still yields AdminPropertiesHandler with no operation set.
      if (tokenMatches(new String[] { "properties" })) {
        if (!tokens.isEmpty())
        {
          nextToken();
          if (tokenMatches(new String[] { "update" }))
          {
            setOperationTokenAndBreadcrumb(token, null);
            return new AdminPropertiesHandler();
          }
        }
        return new AdminPropertiesHandler();
      }
      
      if (tokenMatches(new String[] { "servicesdirectory" })) {
        // The breadcrumb URL is the admin URL plus /servicesdirectory, and any following segment
        // becomes the operation without being checked.
        rreq.addResourceBreadcrumb(DiscoveryUrlUtil.admin(rreq) + "/" + token, "Services Directory");
        if (!tokens.isEmpty())
        {
          nextToken();
          setOperationTokenAndBreadcrumb(token, null);
        }
        return new ServicesDirectoryHandler();
      }
      if (tokenMatches(new String[] { "reinitialize" })) {
        return new DiscoveryConnectorHandler();
      }
    }
    return new AdminHandler();
  }
  
  /**
   * Parses up to two more segments. The first is either a service-level operation or a numeric
   * layer id, and the second is an optional layer-level operation taken from a different list.
   */
  private RHandler adminfeatureserver()
  {
    if (!tokens.isEmpty())
    {
      nextToken();
      if (tokenMatches(new String[] { "status", "refresh", "addToDefinition", "deleteFromDefinition", "updateDefinition", "generateMapServiceDefinition", "cleanupChangeTracking" })) {
        setOperationTokenAndBreadcrumb(token, null);
      }
      
      else if (tokenIsUnsignedIntOrLong())
      {
        // A numeric segment is a layer id. For .../FeatureServer/3/truncate the layer id is 3, its
        // admin layer URL becomes a breadcrumb stored under LAYER_BREADCRUMB, and truncate becomes
        // the operation.
        rreq.setNamedToken("layerId", token);
        String layerUrl = ClientUrlUtil.adminLayer(rreq, Long.parseLong(token));
        Breadcrumb layerBreadcrumb = rreq.addResourceBreadcrumb(layerUrl, null);
        rreq.set(LAYER_BREADCRUMB, layerBreadcrumb);
      }
      else {
        rreq.throwInvalidUrlHE(true);
      }
      // The second list differs from the first by adding deleteFeatures and truncate and by
      // dropping status and cleanupChangeTracking.
      if (!tokens.isEmpty())
      {
        nextToken();
        if (tokenMatches(new String[] { "refresh", "addToDefinition", "deleteFeatures", "deleteFromDefinition", "updateDefinition", "generateMapServiceDefinition", "truncate" })) {
          setOperationTokenAndBreadcrumb(token, null);
        } else {
          rreq.throwInvalidUrlHE(true);
        }
      }
    }    
    FeatureServiceClient featureServiceClient = new FeatureServiceClient(rreq.getNamedToken("serviceName"));
    featureServiceClient.getServiceETag();
    
    return new AdminFeatureServerHandler();
  }
  
  /**
   * Accepts at most one further segment, and it must be one of the five service operations listed
   * below.
   */
  private RHandler adminImageServer()
  {
    if (!tokens.isEmpty())
    {
      nextToken();
      if (tokenMatches(new String[] { "start", "stop", "refresh", "delete", "updateDefinition" })) {
        setOperationTokenAndBreadcrumb(token, null);
      } else {
        rreq.throwInvalidUrlHE(true);
      }
    }
    return new AdminImageServerHandler();
  }
  
  /**
   * dataModel descends into the data model resources, a service operation must be the last
   * segment, and update is routed to AdminDataModelHandler rather than to the service handler.
   */
  private RHandler adminKnowledgeServer()
  {
	  if(!tokens.isEmpty())
	  {
		  nextToken();
		  if(tokenMatches(new String[] { "dataModel" })) 
		  {
			  rreq.setNamedToken("currentResource", token);
			  // currentResource holds the segment just matched, here dataModel, and the helpers
			  // called below overwrite it as they descend.
			  rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminDataModelUrl(rreq), token);
			  if(!tokens.isEmpty())
			  {
				  nextToken();
				  if(tokenMatches(new String[] { "edit" }))
					  return kgsEditDataModel();
				  else if(tokenMatches(new String[] { "constraintRules" }))
					  return kgsAdminConstraintRule();
				  else
					  rreq.throwInvalidUrlHE(true);
			  }
			  return new AdminDataModelHandler();
		  }
		  else if(tokenMatches(new String[] { "status", "start", "stop", "refresh", "delete", "updateDefinition", "updateFeature" }))
		  {
			  // The operation must be the final segment; after this check the method falls through
			  // to AdminKnowledgeServerHandler.
			  setOperationTokenAndBreadcrumb(token, null);
			  rreq.throwInvalidUrlHE(!tokens.isEmpty());
		  }
		  else if(tokenMatches(new String[] { "update" }))
		  {
			  setOperationTokenAndBreadcrumb(token, null);
			  rreq.throwInvalidUrlHE(!tokens.isEmpty());
			  return new AdminDataModelHandler();
		  }
		  else
			  rreq.throwInvalidUrlHE(true);
	  }
	  return new AdminKnowledgeServerHandler();
  }
  
  /**
   * Non-JSON requests get AdminLoginHandler instead of the cache handler. JSON requests get a REST
   * Cache breadcrumb and, for cache/clear, the clear operation with the URL of the cache plus
   * /clear.
   */
  private RHandler adminCache()
  {
    if (rreq.getFormat() != RFormat.JSON) {
      return new AdminLoginHandler();
    }
    String cacheUrl = DiscoveryUrlUtil.cache(rreq);
    rreq.addResourceBreadcrumb(cacheUrl, "REST Cache");
    if (!tokens.isEmpty())
    {
      nextToken();
      if (tokenMatches(new String[] { "clear" })) {
        setOperationTokenAndBreadcrumb(token, cacheUrl + "/" + token);
        return new CacheHandler();
      }
    }
    return new CacheHandler();
  }
  
  /**
   * Follows the same pattern as adminCache for services/getEdits: non-JSON requests get
   * AdminLoginHandler, and getEdits becomes the operation on the REST Services breadcrumb.
   */
  private RHandler adminServices()
  {
    if (rreq.getFormat() != RFormat.JSON) {
      return new AdminLoginHandler();
    }
    String servicesUrl = DiscoveryUrlUtil.services(rreq);
    rreq.addResourceBreadcrumb(servicesUrl, "REST Services");
    if (!tokens.isEmpty())
    {
      nextToken();
      if (tokenMatches(new String[] { "getEdits" })) {
        setOperationTokenAndBreadcrumb(token, servicesUrl + "/" + token);
        return new ServicesAdminHandler();
      }
    }
    return new ServicesAdminHandler();
  }
  
  /**
   * Entered with token holding edit, which becomes currentResource; the next segment is either
   * namedTypes, which descends further, or update as the final segment.
   */
  private RHandler kgsEditDataModel()
  {
	  rreq.setNamedToken("currentResource", token);
	  rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminEditDataModelUrl(rreq), token);
	  if(!tokens.isEmpty())
	  {
		  nextToken();
		  if(tokenMatches(new String[] { "namedTypes" }))
			  return kgsAdminNamedType();
		  else if (tokenMatches(new String[] { "update" }))
		  {
			  rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
			  rreq.throwInvalidUrlHE(!tokens.isEmpty());
			  return new AdminDataModelHandler();
		  }
		  else
			  rreq.throwInvalidUrlHE(true);
	  }
	  return new AdminDataModelHandler();
  }
  
  /**
   * Entered with token holding namedTypes. For .../edit/namedTypes/Person/update, Person is stored
   * as NamedType with its own breadcrumb and update becomes the operation, while
   * .../namedTypes/update sets the operation directly and must end the path.
   */
  private RHandler kgsAdminNamedType()
  {
	  rreq.setNamedToken("currentResource", token);
	  rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminNamedTypeUrl(rreq), token);
	  if(!tokens.isEmpty())
	  {
		  nextToken();
		  if (tokenMatches(new String[] { "update" }))
		  {
			  rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
			  rreq.throwInvalidUrlHE(!tokens.isEmpty());
		  }
		  else
		  {
			  rreq.setNamedToken("NamedType", token);
			  rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminNamedObjectTypeUrl(rreq), token);
		  }
	  }
	  
	  // A further segment is allowed only after a type name, and it must be update as the last
	  // segment.
	  if(!tokens.isEmpty())
	  {
		  nextToken();
		  if (tokenMatches(new String[] { "update" }))
		  {
			  rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
			  rreq.throwInvalidUrlHE(!tokens.isEmpty());
			  return new AdminDataModelHandler();
		  }
		  else
			  rreq.throwInvalidUrlHE(true);
	  }
	  
	  return new AdminDataModelHandler();
  }
  
  /**
   * Entered with token holding constraintRules; any single following segment becomes the operation
   * without being checked, and it must be the last segment.
   */
  private RHandler kgsAdminConstraintRule()
  {
	  rreq.setNamedToken("currentResource", token);
	  rreq.addResourceBreadcrumb(ClientUrlUtil.kgsAdminConstraintRulesUrl(rreq), token);
	  if(!tokens.isEmpty())
	  {
		  nextToken();
		  rreq.setNamedToken(RRequest.OPERATION_TOKEN, token);
		  rreq.throwInvalidUrlHE(!tokens.isEmpty());
	  }
	  return new AdminConstraintRuleHandler();
  }
}
