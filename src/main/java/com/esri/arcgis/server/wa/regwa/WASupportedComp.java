package com.esri.arcgis.server.wa.regwa;

import java.util.HashMap;
import java.util.Map;

/**
 * Enum values which specify the 6 supported components:
 * Server
 * Notebook Server
 * Mission Server
 * Workflow Manager Server
 * Geoevent Server
 * Portal
 */
public enum WASupportedComp {

    SERVER("server"),
    NBSERVER("notebookserver"),
    MISSIONSERVER("missionserver"),
    WORKFLOWMGR("workflowmanagerserver"),
    GEOEVENTSERVER("geoeventserver"),
    PORTAL("portal");

    /**
     * Member variables for component value, string to be returned, based on registered component
     */
    private String componentValue;

    /**
     * Lookup map that maps all the created enum values to strings
     */
    private static final Map<String, WASupportedComp> lookup;

    /**
     * Looks up the supported component values
     */
    static {
        lookup = new HashMap<>();
        for ( WASupportedComp componentName : WASupportedComp.values() ) {
            WASupportedComp.lookup.put( componentName.getComponentValue() , componentName );
        }
    }

    /**
     * Constructor for the enum
     * @param componentValue value to be returned for the component
     */
    private WASupportedComp( String componentValue) {
        this.componentValue = componentValue;
    }

    /**
     * @return component value for corresponding enum
     */
    public String getComponentValue() {
        return componentValue;
    }


    /**
     * Implementation of get to return the supported component enum based on the string
     * @param componentName string for the component name to be returned for
     * @return matching enum value, or null if there is none
     */
    public static WASupportedComp get( String componentName ) {
        return lookup.get( componentName );
    }

    /**
     * @param componentName Component name to be checked for
     * @return boolean indicating the presense of the enum based on the string
     */
    public static boolean contains( String componentName ) {
        if ( ( componentName != null ) && ( WASupportedComp.lookup.containsKey( componentName ) ) ) {
            return true;
        }
        return false;
    }
}
