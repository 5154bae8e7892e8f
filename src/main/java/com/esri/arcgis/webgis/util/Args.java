package com.esri.arcgis.webgis.util;

/**
 * Argument checks.
 */
public final class Args {
    private Args() {
    }

    /** Fails with IllegalArgumentException when any argument is null. */
    public static void checkForNull(Object... args) {
        if (args == null) {
            throw new IllegalArgumentException("null argument");
        }
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                throw new IllegalArgumentException("argument " + (i + 1) + " is null");
            }
        }
    }
}
