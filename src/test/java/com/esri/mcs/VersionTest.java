/*
 * Captures what the mobile content server's Version main prints and checks the version and build
 * lines, including their exact spacing.
 */
package com.esri.mcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

    @Test
    void mainPrintsVersionAndBuild() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        String text = out.toString();
        // The spaces before each colon are part of the expected text, so a change in alignment
        // would fail this test.
        assertTrue(text.contains("Version : 10.1.1"), text);
        assertTrue(text.contains("Build   : 3300"), text);
    }
}
