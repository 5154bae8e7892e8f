// Stand-in helper of the GIS engine: the where clauses the engine stand-in understands, for stored records other
// than map layers, read as the hosted engine stand-in reads them (platform code not in this repository).
package com.esri.arcgis.discovery.util.engine;

import com.esri.sds.core.HostedFeatureStore;
import org.json.JSONObject;

final class Where {
    private Where() {}

    static boolean matches(JSONObject attrs, String where) {
        try {
            return HostedFeatureStore.matches(attrs, where, java.util.Set.of());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid where clause: " + where, e);
        }
    }
}
