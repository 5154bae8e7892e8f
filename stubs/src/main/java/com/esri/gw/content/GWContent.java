// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the content bean (proxy URLs; listings and provisioning of the marketplace).
package com.esri.gw.content;

import com.esri.gw.data.GWItemOrgEntitlements;
import com.esri.gw.data.GWItemProvision;
import com.esri.gw.data.GWListingResource;
import com.esri.gw.data.GWRegisteredApp;
import com.esri.gw.data.GWUser;

public class GWContent {
    private String proxyServerBaseUrl, proxyServerBaseUrlHttps;

    public void setProxyServerBaseUrl(String url) {
        proxyServerBaseUrl = url;
    }

    public void setProxyServerBaseUrlHttps(String url) {
        proxyServerBaseUrlHttps = url;
    }

    public String getProxyServerBaseUrl() {
        return proxyServerBaseUrl;
    }

    public String getProxyServerBaseUrlHttps() {
        return proxyServerBaseUrlHttps;
    }

    // The marketplace (listings, purchases, entitlements) is not rebuilt: no listing is found.
    public GWListingResource getListingByItemId(String itemId) throws Exception {
        throw new Exception("No listing for item " + itemId);
    }

    public void provisionPurchase(GWListingResource listing, GWUser purchaser, GWItemProvision provision) throws Exception {
        throw new Exception("No listing");
    }

    public GWRegisteredApp getRegisteredApp(String itemId) throws Exception {
        throw new Exception("No registered app for item " + itemId);
    }

    public void provisionOrgEntitlementsVerifySignature(GWRegisteredApp app, String accountId, String entitlements) throws Exception {
        throw new Exception("No registered app");
    }

    public GWItemProvision getItemProvision(String itemId, String accountId) throws Exception {
        return null;
    }

    public GWItemProvision provisionOrgEntitlements(GWListingResource listing, GWItemOrgEntitlements entitlements,
            GWItemProvision provision) throws Exception {
        return null;
    }
}
