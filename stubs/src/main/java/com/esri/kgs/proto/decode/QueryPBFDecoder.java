// Stand-in for the knowledge graph protobuf decoder: the stand-in replica filters carry no input transform, so it passes through (com.esri.kgs.proto.decode.QueryPBFDecoder, platform code not in this repository).
package com.esri.kgs.proto.decode;



import com.esri.kgs.proto.exception.ProtobufException;

public class QueryPBFDecoder {
    public static Object decodePBFTransform(Object transform) throws ProtobufException { return transform; }
}
