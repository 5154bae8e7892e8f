package com.esri.arcgis.server.core;

import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;

/**
 * Filter implementation that will accept any services.
 * 
 */
class ServiceFilterAll extends ServiceFilter
{
    /* (non-Javadoc)
     * @see com.esri.arcgis.server.core.ServiceFilter#accept(org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType)
     */
    boolean accept(ManagedBeanType bean)
    {
        // Accepts every bean without reading it, so a parse with this filter keeps every service.
        return true;
    }
}
