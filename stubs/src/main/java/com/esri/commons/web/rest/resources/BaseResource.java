// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: base of
// the JAX-RS resources.
package com.esri.commons.web.rest.resources;

import java.util.Arrays;

public abstract class BaseResource {

    /** An entity-tag value made from the given values (nulls allowed). */
    public static String getHashCode(Object... values) {
        return Integer.toString(Arrays.hashCode(values));
    }
}
