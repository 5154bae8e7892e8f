/*
 * Runs the main methods of the search test clients and checks where they stop. IndexerClient is
 * expected to print an UnknownHostException to standard error, so the test swaps System.err for a
 * buffer while main runs. The three server clients are expected to fail while their classes are
 * initialized, which reaches the caller as ExceptionInInitializerError.
 */
package com.esri.arcgis.search.test;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The search test clients run up to where their blank (hidden) strings stop them. */
class SearchClientsTest {

    @Test
    void indexerClientStopsAtTheBlankServerName() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush is set so that everything main prints reaches the buffer before it is read.
        System.setErr(new PrintStream(buf, true));
        try {
            IndexerClient.main(new String[0]);
        } finally {
            // The real standard error is put back even if main throws, so later tests print
            // normally.
            System.setErr(err);
        }
        assertTrue(buf.toString().contains("java.net.UnknownHostException"), buf.toString());
    }

    @Test
    void serverClientsStopInTheirStringTables() {
        // A failure in a static initializer is wrapped by the JVM in ExceptionInInitializerError
        // the first time the class is used, here by the call to main.
        assertThrows(ExceptionInInitializerError.class, () -> SearchClientServer.main(new String[0]));
        assertThrows(ExceptionInInitializerError.class, () -> IndexerClientServer.main(new String[0]));
        assertThrows(ExceptionInInitializerError.class, () -> IndexerClientServerGP.main(new String[0]));
    }
}
