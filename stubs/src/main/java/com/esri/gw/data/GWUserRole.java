// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): data bean.
package com.esri.gw.data;

public enum GWUserRole {
    account_user, account_publisher, account_admin
}
