// Stand-in helper of the GIS engine: the where clauses the engine stand-in understands, for map layers and other
// stored records, read as the hosted engine stand-in reads them (platform code not in this repository).
package com.esri.arcgis.discovery.util.engine;

import com.esri.sds.core.HostedFeatureStore;
import org.json.JSONObject;

public final class Where {
    private Where() {}

    static boolean matches(JSONObject attrs, String where) { return matches(attrs, where, java.util.Set.of()); }

    /** fields: the layer's field names, of which the clause may name only these (none given: any). */
    public static boolean matches(JSONObject attrs, String where, java.util.Set<String> fields) {
        return HostedFeatureStore.matches(attrs, where, fields);
    }
}
