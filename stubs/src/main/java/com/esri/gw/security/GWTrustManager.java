// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): security bean; init re-reads its settings (counted, so a host can see it ran).
package com.esri.gw.security;

public class GWTrustManager {
    private int initCount;

    public void init() {
        initCount++;
    }

    public int getInitCount() {
        return initCount;
    }
}
