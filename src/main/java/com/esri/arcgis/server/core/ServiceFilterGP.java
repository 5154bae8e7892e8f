package com.esri.arcgis.server.core;

import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;

/**
 * Filter implementation that will accept any resource that supports
 * geoprocessing task.
 * 
 */
class ServiceFilterGP extends ServiceFilter
{
    /* (non-Javadoc)
     * @see com.esri.arcgis.server.core.ServiceFilter#accept(org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType)
     */
    boolean accept(ManagedBeanType bean)
    {
        String beanclass = bean.getManagedBeanClass().getTextContent();
        // Both the local and the non-local GP resource classes qualify; any other class name, even
        // from the same gp package, is rejected.
        if (beanclass.equals("com.esri.adf.web.ags.data.gp.AGSLocalGPResource"))
            return true;
        else if (beanclass.equals("com.esri.adf.web.ags.data.gp.AGSGPResource"))
            return true;
        return false;
    }
}
