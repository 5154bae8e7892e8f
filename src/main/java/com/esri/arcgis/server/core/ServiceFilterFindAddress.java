/*
 * Decides whether a faces-config managed bean can serve a find-address task by checking the text
 * of its declared bean class. The two geocode resource classes pass outright, while the AIMS map
 * and AWS geocode classes defer to the inherited tests.
 */
package com.esri.arcgis.server.core;

import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;

/**
 * Filter implementation that will accept any resource that supports Find 
 * Address task.
 * 
 */
class ServiceFilterFindAddress extends ServiceFilter
{
    /* (non-Javadoc)
     * @see com.esri.arcgis.server.core.ServiceFilter#accept(org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType)
     */
    boolean accept(ManagedBeanType bean)
    {
        String beanclass = bean.getManagedBeanClass().getTextContent();
        // Both the remote and the local geocode resource are accepted without any further check.
        if (beanclass.equals("com.esri.adf.web.ags.data.AGSGeocodeResource")
            || beanclass.equals("com.esri.adf.web.ags.data.AGSLocalGeocodeResource"))
        {
            return true;
        }
        else if (beanclass.equals("com.esri.adf.web.aims.data.AIMSMapResource"))
            return testAMS(bean, "geocode");
        else if (beanclass.equals("com.esri.adf.web.aws.data.AWSGeocodeResource"))
            return testAWS(bean, "Address");
        // Any bean class not named above is rejected.
        return false;
    }
}
