package com.esri.arcgis.server.core;

import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;

/**
 * Filter implementation that will accept any searchable resources.
 * 
 */
class ServiceFilterSearch extends ServiceFilter
{
    /* (non-Javadoc)
     * @see com.esri.arcgis.server.core.ServiceFilter#accept(org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType)
     */
    boolean accept(ManagedBeanType bean)
    {
        // Acceptance rests entirely on the inherited isSearchable check of the bean.
        return isSearchable(bean);
    }
}
