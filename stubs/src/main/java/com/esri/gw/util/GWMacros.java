// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): request checks.
package com.esri.gw.util;

import java.util.Arrays;

import com.esri.gw.GWFormat;

public class GWMacros {
    /** A format not in the allowed list is an invalid-format error. */
    public static void throwInvalidFormatHE(GWFormat format, GWFormat[] allowed) {
        if (!Arrays.asList(allowed).contains(format))
            throw new IllegalArgumentException("Invalid format: " + format);
    }
}
