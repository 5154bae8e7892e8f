// Stand-in for the knowledge graph string helpers (com.esri.kgs.util.StringUtils, platform code not in this repository).
package com.esri.kgs.util;



public class StringUtils {
    /** 16 bytes (big-endian) as a UUID. */
    public static java.util.UUID convertByteStringToUUID(com.google.protobuf.ByteString b) {
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b.toByteArray());
        return new java.util.UUID(bb.getLong(), bb.getLong());
    }
}
