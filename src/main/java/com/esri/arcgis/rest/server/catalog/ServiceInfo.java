package com.esri.arcgis.rest.server.catalog;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * ServiceInfo provides basic description of a service: service's name and
 * type. ServiceInfo implements Comparable for natural sorting.
 */
public class ServiceInfo implements Serializable, Comparable<ServiceInfo>
{
    private static final long serialVersionUID = 1L;

    /**
     * "(?i)" applies to the whole alternation, so "featureserver" matches too.
     */
    private static String extServerRegexStr = "(?i)FeatureServer" +
        "|MobileServer" +
        "|NAServer" +
        "|UtilityNetworkServer" +
        "|VersionManagementServer" +
        "|NetworkDiagramServer" +
        "|ParcelFabricServer" +
        "|ValidationServer" +
        "|TraceNetworkServer" +
        "|TopographicProductionServer";
    
    /**
     * Regex representing supported Server Object Extensions (and their variants)
     */
    private static final Pattern EXT_SERVER_REGEX = Pattern.compile(
            extServerRegexStr);        
    
    private String serviceName;
    private String serviceType;

    /**
     * Constructs a ServiceInfo with serviceName and serviceType.
     * 
     * @param serviceName  Service's name
     * @param serviceType  Service's type
     * @throws NullPointerException if service name or type are null
     */
    public ServiceInfo(String serviceName, String serviceType)
    {
        // Both fields are required, so getServiceType never returns null.
        if (serviceName == null || serviceType == null)
            throw new NullPointerException();
        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }
    
    
    
    /**
     * Returns the service's name
     * @return Services's name
     */
    public String getServiceName()
    {
        return serviceName;
    }
    
    /**
     * Returns service's type
     * @return Service's type
     */
    public String getServiceType()
    {
        return serviceType;
    }    
    
    /**
     * {@inheritDoc }
     * @param obj Object to compare with
     * 
     * @return True if objects are equal
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof ServiceInfo) {
            ServiceInfo si;
            si = (ServiceInfo)obj;
            // Two services are equal only when both name and type match, ignoring case.
            return serviceName.equalsIgnoreCase(si.serviceName) && 
                serviceType.equalsIgnoreCase(si.serviceType);
        } else
            return false;
    }
    
    /**
     * {@inheritDoc }
     * @return Object's hash code
     */
    @Override
    public int hashCode()
    {
        // Lower-cased concatenation keeps the hash consistent with the case-insensitive equals.
        return (serviceName + serviceType).toLowerCase().hashCode();
    }
    
    /**
     * {@inheritDoc }
     * @return ServiceInfo class converted to a string
     */
    @Override
    public String toString()
    {
        return serviceName + "(" + serviceType + ")";
    }

    /**
     * {@inheritDoc }
     * @param compareTo  Object to be compared
     * @return An integer value representing sorting indicator
     */
    @Override
    public int compareTo(ServiceInfo compareTo)
    {
        if (compareTo == null)
            return -1;
        // Orders by the name followed directly by the type. For example, "Roads" and "MapServer"
        // compare as "RoadsMapServer", so services sort mainly by name. A result of 0 is what
        // TreeSet uses to drop duplicates.
        return (serviceName + serviceType).compareToIgnoreCase(
                compareTo.serviceName + compareTo.serviceType);
    }
    
    /**
     * Is service an "extension" or not?
     * 
     * @param extensionType The extension type to test
     * 
     * @return True is supported
     */
    public static boolean isSupportedExtensionType(String extensionType)
    {
        if (extensionType == null)
            return false;
        
        // matches() requires the whole string to be one alternative, so "FeatureServerX" or
        // "MapServer" returns false.
        if (EXT_SERVER_REGEX.matcher(extensionType).matches())
            return true;
        
        return false;
    }
}
