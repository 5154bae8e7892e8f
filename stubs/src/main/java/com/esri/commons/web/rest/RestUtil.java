// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: helpers.
package com.esri.commons.web.rest;

import com.esri.commons.web.data.util.WebUtil;

import java.util.ArrayList;
import java.util.List;

public final class RestUtil {

    private RestUtil() {
    }

    /** Splits a comma-separated role list, trimmed; null when blank. */
    public static List<String> getRoles(String roles) {
        if (WebUtil.isBlank(roles)) {
            return null;
        }
        List<String> list = new ArrayList<String>();
        for (String role : roles.split(",")) {
            if (!WebUtil.isBlank(role)) {
                list.add(role.trim());
            }
        }
        return list;
    }
}
