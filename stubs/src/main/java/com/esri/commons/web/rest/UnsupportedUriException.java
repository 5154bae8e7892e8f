// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: a URI that
// names nothing; answered with 404.
package com.esri.commons.web.rest;

public class UnsupportedUriException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String[] details;

    public UnsupportedUriException(String message, Throwable cause, String... details) {
        super(message, cause);
        this.details = details;
    }

    public String[] getDetails() {
        return details;
    }
}
