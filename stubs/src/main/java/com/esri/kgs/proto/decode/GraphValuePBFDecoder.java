// Stand-in for the knowledge graph value decoder (only plain values are decoded by this stand-in) (com.esri.kgs.proto.decode.GraphValuePBFDecoder, platform code not in this repository).
package com.esri.kgs.proto.decode;



import com.esri.arcgis.protobuf.graph.EsriGraphTypes;
import com.esri.core.geometry.SpatialReference;
import com.esri.kgs.graph.types.IGraphValue;
import com.esri.kgs.proto.exception.ProtobufException;

public class GraphValuePBFDecoder {
    public GraphValuePBFDecoder(Object transform, SpatialReference sr, int wkid) { }
    public IGraphValue decodeAnyValue(EsriGraphTypes.AnyValue v) throws ProtobufException {
        if (v == null) throw new ProtobufException("No value.");
        Object o = v.getValue();
        return () -> o;
    }
}
