// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: base of
// the constant classes that pages read.
package com.esri.commons.web.rest;

import java.io.Serializable;

public class JstlConstants implements Serializable {

    private static final long serialVersionUID = 1L;
}
