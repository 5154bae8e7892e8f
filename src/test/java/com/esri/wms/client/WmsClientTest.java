/*
 * Starts a local WMS server and checks that creating a ServerConnection to it fails while a class
 * is being initialized.
 */
package com.esri.wms.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.wms.WmsServer;

class WmsClientTest {

    /** Connecting stops where README says: SpatialReference's label table is blank. */
    @Test
    void connectStopsAtBlankLabelTable() throws Exception {
        // The server is given port argument 0, the supported versions "1.1.1,1.3.0" and one layer
        // name.
        WmsServer server = new WmsServer(0, "1.1.1,1.3.0", "world");
        try {
            Throwable t = assertThrows(Throwable.class, () -> new ServerConnection(server.url()));
            // As with other class initialization failures, the second load of the class in the
            // same JVM throws NoClassDefFoundError instead of ExceptionInInitializerError.
            assertTrue(t instanceof ExceptionInInitializerError || t instanceof NoClassDefFoundError, t.toString());
        } finally {
            // Stopping the server in finally releases it even when an assertion fails.
            server.stop();
        }
    }
}
