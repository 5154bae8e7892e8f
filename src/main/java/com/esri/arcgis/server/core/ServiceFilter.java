package com.esri.arcgis.server.core;

import org.eclipse.emf.common.util.EList;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedBeanType;
import org.eclipse.jst.jsf.facesconfig.emf.ManagedPropertyType;
import org.eclipse.jst.jsf.facesconfig.emf.MapEntryType;

/**
 * Base class for filters that select service beans meeting specific criteria.
 *
 */
abstract class ServiceFilter {
 
  /**
   * Tells whether the service bean supports queries.
   * @param bean A Service bean to be examined.
   * @return True if the bean should be returned otherwise false. 
   */
  public static boolean isQueriable(ManagedBeanType bean) {
  
    // Compares the full class name exactly, unlike the suffix matching in ServerType.
    String beanclass = bean.getManagedBeanClass().getTextContent();
   
    // The AWS query resource can be queried but is not searchable. Everything searchable can also
    // be queried.
    if(beanclass.equals("com.esri.adf.web.aws.data.query.AWSQueryResource")) { //$NON-NLS-1$
      return true;
    } else {
      return isSearchable(bean);
    }
   
  }

  /**
   * Tells whether the service bean is searchable.
   * @param bean A Service bean to be examined.
   * @return True if the bean should be returned otherwise false. 
   */
  public static boolean isSearchable(ManagedBeanType bean) {
  
    String beanclass = bean.getManagedBeanClass().getTextContent();
    
    if(beanclass.equals("com.esri.adf.web.ags.data.AGSLocalMapResource") || //$NON-NLS-1$
       beanclass.equals("com.esri.adf.web.ags.data.AGSMapResource")) { //$NON-NLS-1$
          
      return true;
    
    } else if(beanclass.equals("com.esri.adf.web.aims.data.AIMSMapResource")) { //$NON-NLS-1$
        
      // An ArcIMS map resource is searchable only when its functionalities map has a "map" key.
      return testAMS(bean, "map"); //$NON-NLS-1$
  
    } 
    
    return false;
   
  }

  /**
   * Tells whether the service bean is editable.
   * @param bean A Service bean to be examined.
   * @return True if the bean should be returned otherwise false. 
   */
  public static boolean isEditable(ManagedBeanType bean) {
   
    String beanclass = bean.getManagedBeanClass().getTextContent();
    // Only the local ArcGIS map resource is editable. The Internet variant is not.
    return beanclass.equals("com.esri.adf.web.ags.data.AGSLocalMapResource"); //$NON-NLS-1$
    
  }
 
  /**
   * Tells whether the AIMS resource has the specified functionality among its "functionalities" map entries.
   * @param bean Service bean to be examined.
   * @param type Functionality to be enabled.
   * @return True if the functionality is enabled otherwise false.
   */
  static boolean testAMS(ManagedBeanType bean, String type) {
  
    EList list = bean.getManagedProperty();

    for(int i = 0; i < list.size(); i++) {
      
      ManagedPropertyType prop = (ManagedPropertyType)list.get(i);

      // The property name is matched ignoring case, but the map key must match type exactly. Every
      // property named this way is checked.
      if(prop.getPropertyName().getTextContent().equalsIgnoreCase("functionalities")) { //$NON-NLS-1$
        
        EList list2 = prop.getMapEntries().getMapEntry();
        
        for(int j = 0; j < list2.size(); j++) {
          MapEntryType mapentry = (MapEntryType)list2.get(j);
          if(mapentry.getKey().getTextContent().equals(type)) {
            return true;
          }
        }

      }

    }
    
    return false;
  
  }

  /**
   * Tells whether the AWS resource has a managed property "geocodeType" whose value matches the given type.
   * @param bean Service bean to be examined.
   * @param type The type of geocode service.
   * @return True if the geocodeType value matches the type otherwise false.
   */
  @SuppressWarnings("unused")
  static boolean testAWS(ManagedBeanType bean, String type) {

    EList list = bean.getManagedProperty();
    ManagedPropertyType prop;
  
    for(int i = 0; i < list.size(); i++) {

      prop = (ManagedPropertyType)list.get(i);
      String propname = prop.getPropertyName().getTextContent();

      // Returns on the first property named exactly "geocodeType". Its value is then compared
      // ignoring case.
      if(propname.equals("geocodeType")) {
        String geocodeType = prop.getValue().getTextContent();
        return geocodeType.equalsIgnoreCase(type);
      }

    }
  
    return false;
  
  }

  /**
   * Decides whether the given service bean passes this filter.
   */
  abstract boolean accept(ManagedBeanType bean);
  
}
