package com.esri.arcgis.server.core;

import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;

/**
 * Filter implementation that will accept any resource that supports Find 
 * Place task.
 * 
 */
class ServiceFilterFindPlace extends ServiceFilter
{
    /* (non-Javadoc)
     * @see com.esri.arcgis.server.core.ServiceFilter#accept(org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType)
     */
    boolean accept(ManagedBeanType bean)
    {
        String beanclass = bean.getManagedBeanClass().getTextContent();
        // Only AWS geocode resources can qualify, and only when testAWS accepts them for "Place";
        // every other class is rejected.
        if (beanclass.equals("com.esri.adf.web.aws.data.AWSGeocodeResource"))
            return testAWS(bean, "Place");
        return false;
    }
}
