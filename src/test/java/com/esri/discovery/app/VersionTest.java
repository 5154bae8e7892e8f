/*
 * Captures what the discovery app's Version main prints and checks that the output holds the
 * version and build labels.
 */
package com.esri.discovery.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsVersionAndBuild() {
        // The original System.out is kept so that the finally block can restore it even if main
        // throws; otherwise later tests would write into this buffer.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        // The check uses contains rather than equals, so extra lines or surrounding text in the
        // output do not matter.
        assertTrue(out.toString().contains("Version:10.2.0"), out.toString());
        assertTrue(out.toString().contains("Build:3370"), out.toString());
    }
}
