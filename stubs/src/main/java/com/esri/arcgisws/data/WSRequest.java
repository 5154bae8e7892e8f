// Stand-in for the SOAP runtime's request holder (not in the repo): only the flag the manager's web code toggles.
package com.esri.arcgisws.data;

public class WSRequest {

    public static boolean e = false;
}
