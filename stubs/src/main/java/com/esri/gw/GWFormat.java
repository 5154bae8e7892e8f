// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): response formats.
package com.esri.gw;

public enum GWFormat {
    json, pjson, html
}
