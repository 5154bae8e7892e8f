/*
 * Builds the PortalUserInfo that Knowledge resources use to identify a caller, from either an
 * AGSRequest or an AGSInput. Each factory method constructs a throwaway connection info through
 * the superclass, with null as its second argument. That object supplies the user name and the
 * admin-or-owner flag. Privileges are read separately from the "privileges" array in the
 * environment properties. Both paths always mark the user as a portal user. A null source, null
 * properties or an absent array gives an empty privilege set.
 */
package com.esri.arcgis.rest.service.kgs;

import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.arcgis.rest.server.AGSRequest;
import com.esri.arcgis.rest.server.ags.AGSInput;
import com.esri.arcgis.rest.service.sds.ServerConnectionInfo;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.core.rest.resources.PortalUserInfo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class KGSConnectionInfo extends ServerConnectionInfo {

  private static final String PRIVILEGES = "privileges";

  /**
   * Private so instances exist only inside the factory methods, which use them just to read user
   * details.
   */
  private KGSConnectionInfo(AGSRequest serviceRequest) throws AdminClientException {
    super(serviceRequest, null);
  }

  private KGSConnectionInfo(AGSInput serviceInput) throws AdminClientException {
    super(serviceInput, null);
  }

  public static PortalUserInfo createPortalUserInfo(AGSRequest serviceRequest)
      throws AdminClientException, KnowledgeServiceException {
    KGSConnectionInfo connInfo = new KGSConnectionInfo(serviceRequest);
    JSONArray privileges = null;
    // optJSONArray yields null when the key is missing or not an array, and toStringSet turns that
    // null into an empty set.
    if (serviceRequest != null && serviceRequest.getEnvProperties() != null) {
      JSONObject jsonObject = new JSONObject(serviceRequest.getEnvProperties());
      privileges = jsonObject.optJSONArray(PRIVILEGES);
    }
    return new PortalUserInfo.Builder()
        .withIsPortal(true)
        .withUserName(connInfo.getUserName())
        .withAdminOrOwner(connInfo.isAdminOrOwner())
        .withPrivileges(toStringSet(privileges))
        .build();
  }

  public static PortalUserInfo createPortalUserInfo(AGSInput serviceInput)
      throws AdminClientException, KnowledgeServiceException {
    KGSConnectionInfo connInfo = new KGSConnectionInfo(serviceInput);

    JSONArray privileges = null;
    if (serviceInput != null && serviceInput.getEnvProperties() != null) {
      JSONObject envProps = new JSONObject(serviceInput.getEnvProperties());
      privileges = envProps.optJSONArray(PRIVILEGES);
    }

    return new PortalUserInfo.Builder()
        .withIsPortal(true)
        .withUserName(connInfo.getUserName())
        .withAdminOrOwner(connInfo.isAdminOrOwner())
        .withPrivileges(toStringSet(privileges))
        .build();
  }

  /**
   * Copies array elements into a set, so duplicates collapse and order is lost; for example
   * ["read","read",3] becomes {"read","3"}, and a JSON null element becomes "".
   */
  private static Set<String> toStringSet(JSONArray jsonArray) {
    Set<String> result = new HashSet<>();
    for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
      result.add(jsonArray.optString(i));
    }
    return result;
  }
}
