// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the portal info bean.
package com.esri.gw.account;

public class GWInfo {
    private int initCount;

    /** Re-reads the portal info; counts how often, so a host can see it ran. */
    public void init() {
        initCount++;
    }

    public int getInitCount() {
        return initCount;
    }
}
