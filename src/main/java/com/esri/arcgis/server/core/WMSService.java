/*
 * Holds a service node for a WMS server. Its full tooltip joins the owning server's type, the
 * label (the URL when `WMSServer.connect` builds it) and the type.
 */
package com.esri.arcgis.server.core;

import org.eclipse.swt.graphics.Image;

class WMSService extends GISService
{
    WMSService(Image image, String label)
    {
        super(image, label);
    }
    
    WMSService(String label, String type)
    {
        super(label, type);
    }
    
    String getTooltipFull()
    {
        return "Server Type = " + getServer().getType() + "\n" + "URL = " + getLabel() + "\nType = " + getType();        
    }
}
