/*
 * Identifies a service by a non-null name and type. equals, hashCode and compareTo all ignore
 * case, so instances that differ only in case collapse in HashSet and TreeSet. A static
 * case-insensitive set lists the extension types that isSupportedExtensionType accepts.
 */
package com.esri.client.catalog;

import java.io.Serializable;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Meta information about a service.
 *
 */
public class ServiceInfo implements Serializable, Comparable<ServiceInfo> {

    private static final long serialVersionUID = 1L;

    /**
     * The CASE_INSENSITIVE_ORDER comparator makes contains ignore case, so "featureserver" is
     * found.
     */
    private static final SortedSet<String> SUPPORTED_EXTENSION_TYPES = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        SUPPORTED_EXTENSION_TYPES.addAll(Arrays.asList("FeatureServer", "MobileServer", "NAServer"));
    }

    private String serviceName;
    private String serviceType;

    public ServiceInfo(String serviceName, String serviceType) {
        // Both fields are required because equals, hashCode and compareTo dereference them without
        // checks.
        if (serviceName == null || serviceType == null) {
            throw new NullPointerException();
        }

        this.serviceName = serviceName;
        this.serviceType = serviceType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceType() {
        return serviceType;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ServiceInfo) {
            ServiceInfo si = (ServiceInfo) obj;
            return serviceName.equalsIgnoreCase(si.serviceName) && serviceType.equalsIgnoreCase(si.serviceType);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Lowercasing before hashing keeps equal-ignoring-case instances in the same hash bucket.
        return (serviceName + serviceType).toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return serviceName + "(" + serviceType + ")";
    }

    @Override
    public int compareTo(ServiceInfo compareTo) {
        if (compareTo == null) {
            return -1;
        }

        // Ordering is by name followed by type, ignoring case. A null argument returns -1, which
        // places this instance first.
        return (serviceName + serviceType).compareToIgnoreCase(compareTo.serviceName + compareTo.serviceType);
    }

    public static boolean isSupportedExtensionType(String extensionType) {
        return extensionType != null && SUPPORTED_EXTENSION_TYPES.contains(extensionType);
    }
}
