package com.esri.arcgis.rest.service.sds;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.discovery.admin.util.AdminTokenUtil;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.UserRoles;
import com.esri.arcgis.rest.server.ags.AGSInput;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Context information used to make gp calls back into the server.
 */
public class ServerConnectionInfo
{
   private final String userName;
   private final String baseUrl;
   private final boolean isPortal;
   private final boolean adminOrOwner;
   private final String toolServiceName;
   private String privileges;

   /**
    * Constructs the ConnectionInfo object.
    * 
    * @param agsRequest
    *           The current AGSRequest context parameters.
    * @param toolServiceUrl
    *           The Url of the GP Service (relative to "/services")
    *           associated with this connection info.
    */
   public ServerConnectionInfo(AGSRequest agsRequest, String toolServiceUrl) throws AdminClientException
   {
      this(toolServiceUrl, agsRequest.getUserRoles(), agsRequest.getRequestContextUrl(), agsRequest,
            null);
   }

   public ServerConnectionInfo(AGSInput agsInput, String toolServiceUrl) throws AdminClientException
   {
      this(toolServiceUrl, agsInput.getUserRoles(), agsInput.getRequestContextUrl(), null, agsInput);
   }

   protected ServerConnectionInfo(String toolServiceUrl, UserRoles roles, String baseUrl,
         AGSRequest agsRequest, AGSInput agsInput) throws AdminClientException
   {
      this.toolServiceName = toolServiceUrl;
      this.baseUrl = baseUrl;

      if (roles != null)
      {
         if (roles.getUserName() != null)
         {
            // Only the text after the last colon is kept, so "domain:user" becomes "user". A name
            // with no colon is kept whole, because lastIndexOf gives -1 and the substring then
            // starts at 0.
            this.userName = roles.getUserName().substring(
                  roles.getUserName().lastIndexOf(":") + 1);
         }
         else
         {
            this.userName = null;
         }

         if (roles.getRoles() != null)
         {
            List<String> rolesAsList = Arrays.asList(roles.getRoles());
            // Role names must match exactly and are case-sensitive. Any one of these three is
            // enough to make the user an admin or owner.
            this.adminOrOwner = rolesAsList.contains("admin")
                  || rolesAsList.contains("org_admin") || rolesAsList.contains("owner");
         }
         else
         {
            this.adminOrOwner = false;
         }
      }
      else
      {
         this.userName = null;
         this.adminOrOwner = false;
      }

      // This is always true, whatever the roles or request say.
      this.isPortal = true;

      // Privileges are filled in only for the AGSRequest constructor. The AGSInput constructor
      // passes a null request, so getPrivileges() then returns null.
      if (agsRequest != null && agsRequest.getEnvProperties() != null)
      {
         JSONObject jsonObject = new JSONObject(agsRequest.getEnvProperties());
         if (jsonObject != null)
         {
            JSONArray jsonArray = jsonObject.optJSONArray("privileges");
            if (jsonArray != null)
               privileges = jsonArray.toString();
            String privilege = jsonObject.optString("privilege");
            // The single "privilege" value is always added last. For example, ["a","b"] plus "c"
            // gives ["a","b","c"]. When "privilege" is absent or empty, nothing is added.
            if (privilege.isEmpty())
            {
               // No single privilege to add.
            }
            else if (privileges == null || privileges.isEmpty())
               privileges = "[\"" + privilege + "\"]";
            else
            {
               JSONArray privArray = new JSONArray(privileges);
               privArray.put(privilege);
               privileges = privArray.toString();
            }
         }
      }
   }
   
   /**
    * Gets a url for a relative service name.
    * @param serviceName The name of the Service url (relative to "/services")
    * @return A full serviceUrl, or an empty string if the server environment cannot be read
    */
   private static String getServiceURL(String serviceName)
   {
      try
      {
         AdminClient adminClient = new AdminClient();
         Map<String, String> env = adminClient.getServerEnvironmentProperties();
         // The service name is appended directly, so it must begin with "/". The server
         // environment is read again on every call.
         return env.get("RestURL") + "/services" + serviceName;
      }
      catch (AdminClientException e)
      {
         // Fall back to an empty url.
      }

      return "";
   }

   /**
    * Generates an authorization token based on the config-store specified keys.
    * 
    * @return a token that can be used to authenticate REST push calls, or an empty
    *         string if the token could not be created.
    */
   public String getToken()
   {
      try
      {
         // Any failure is swallowed, so callers must treat an empty string as having no token.
         return AdminTokenUtil.generateAdminToken(SiteManager.getInstance().getConfigStore());
      }
      catch (Exception e)
      {
         // Fall back to an empty token.
      }

      return "";
   }

   public String getUserName()
   {
      return userName;
   }

   public String getGpServerUrl()
   {
      return getServiceURL(toolServiceName);
   }

   public String getReferer()
   {
      return AdminTokenUtil.ADMIN_REFERER;
   }

   public String getBaseUrl()
   {
      return baseUrl;
   }

   public boolean isPortal()
   {
      return isPortal;
   }

   public boolean isAdminOrOwner()
   {
      return adminOrOwner;
   }

   public String getPrivileges()
   {
      return privileges;
   }

}
