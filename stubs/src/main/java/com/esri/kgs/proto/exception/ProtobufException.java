// Stand-in for the knowledge graph protobuf error (com.esri.kgs.proto.exception.ProtobufException, platform code not in this repository).
package com.esri.kgs.proto.exception;



public class ProtobufException extends Exception {
    public ProtobufException(String m) { super(m); }
    public ProtobufException(String m, Throwable c) { super(m, c); }
}
