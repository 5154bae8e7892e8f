// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): data bean.
package com.esri.gw.data;

public class GWRegisteredApp {
    private String itemId;

    public String getItemId() {
        return itemId;
    }
}
