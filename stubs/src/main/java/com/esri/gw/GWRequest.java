// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the parsed gateway request (its format, from the f parameter).
package com.esri.gw;

public class GWRequest {
    private final GWFormat format;

    public GWRequest(GWFormat format) {
        this.format = format;
    }

    public GWFormat getFormat() {
        return format;
    }
}
