// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: the model
// a page gets as "it": page resources (title...), breadcrumbs (link to label) and the object shown.
package com.esri.commons.web.rest;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class JspObject implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> resources = new LinkedHashMap<String, String>();
    private final Map<String, String> breadcrumbs = new LinkedHashMap<String, String>();
    private Object object;

    public JspObject() {
    }

    /** A copy of the shared page object, so a request's changes stay its own. */
    public JspObject(JspObject shared) {
        if (shared != null) {
            resources.putAll(shared.resources);
            breadcrumbs.putAll(shared.breadcrumbs);
        }
    }

    public Map<String, String> getResources() {
        return resources;
    }

    public Map<String, String> getBreadcrumbs() {
        return breadcrumbs;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
