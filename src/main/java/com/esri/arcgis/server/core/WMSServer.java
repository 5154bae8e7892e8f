/*
 * Represents a WMS server that is identified only by its URL. Connecting adds exactly one child
 * service, named from the URL. `update` reloads the URL from the saved dialog settings, and
 * equality compares only the URL.
 */
package com.esri.arcgis.server.core;

import org.eclipse.jface.dialogs.IDialogSettings;

class WMSServer extends HTTPServer
{    
    private String url;
    
    public WMSServer(String url, boolean connect)
    {
        this.url = url;
        this.label = "OGC(WMS) Service (" + url + ")";
        if (connect)
        {
            connect();
        }
    }
    
    String getType()
    {
        return "OGC(WMS) Service";
    }

    boolean connect()
    {
        // The service's type is the second-to-last path segment. For example, "a/b/c" splits into
        // a, b and c, giving "b". Trailing empty tokens are dropped, so "a/b/c/" also gives "b". A
        // URL without a slash throws an index exception.
        String[] tokens = this.url.split("/");
        WMSService service = new WMSService(this.url, tokens[tokens.length - 2]);
        service.setServer(this);
        add(service);
        this.connect_status_ok = true;
        return true;
    }

    void update()
    {
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // Reads the value stored under "wmsUrl" and rebuilds the label so that it matches.
        this.url = settings.get("wmsUrl");
        this.label = "OGC(WMS) Service (" + url + ")";
    }
    
    String getUrl()
    {
        return url;
    }
    
    void setUrl(String url)
    {
        this.url = url;
    }
    
    public boolean equals(Object obj)
    {
        if (obj instanceof WMSServer)
        {
            WMSServer other = (WMSServer) obj;
            // Two servers whose URLs are both null count as equal.
            if (this.url == null && other.url == null)
                return true;
            else if (this.url != null && other.url != null && this.url.equals(other.url))
                return true;          
        }
        return false;
    }
}
