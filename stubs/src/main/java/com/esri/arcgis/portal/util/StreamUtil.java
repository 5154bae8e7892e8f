// Stand-in for the portal platform's stream helper (com.esri.arcgis.portal.util.StreamUtil): only the members the backup/restore tool calls.
package com.esri.arcgis.portal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtil {
    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStringFromStream(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** All bytes of the stream (portal beans, 026). */
    public static byte[] readBytesFromStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
