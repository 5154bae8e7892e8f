// Stand-in for the knowledge graph query helpers (com.esri.kgs.core.util.QueryUtils, platform code not in this repository).
package com.esri.kgs.core.util;



import com.esri.arcgis.protobuf.graph.QueryResponse;
import java.io.IOException;
import java.io.InputStream;

public class QueryUtils {
    public static QueryResponse.GraphQueryResultHeader parseGraphQueryResultHeader(InputStream in) throws IOException {
        byte[] f = CoreUtils.parseDelimitedBytes(in);
        if (f == null) throw new IOException("No query result header.");
        return new QueryResponse.GraphQueryResultHeader(f);
    }
}
