// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: string
// helpers.
package com.esri.commons.web.data.util;

public final class WebUtil {

    private WebUtil() {
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
