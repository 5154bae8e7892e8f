/*
 * Accepts a faces-config managed bean only when the text of its declared bean class names the
 * local ArcGIS Server map resource, and rejects every other bean.
 */
package com.esri.arcgis.server.core;

import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;

/**
 * Filter implementation that will accept editable resources.
 * 
 */
class ServiceFilterEdit extends ServiceFilter
{
    /* (non-Javadoc)
     * @see com.esri.arcgis.server.core.ServiceFilter#accept(org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType)
     */
    boolean accept(ManagedBeanType bean)
    {
        String beanclass = bean.getManagedBeanClass().getTextContent();
        // The match is exact and case-sensitive, so any extra whitespace in the class text makes
        // the bean fail the filter.
        return beanclass.equals("com.esri.adf.web.ags.data.AGSLocalMapResource");
    }
}
