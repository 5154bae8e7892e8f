// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: a refused
// request, with its HTTP status (401 by default, 499 when a token is required).
package com.esri.commons.web.rest;

public class NotAuthorizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public static final NotAuthorizedException TOKEN_REQUIRED_EXCEPTION = new NotAuthorizedException(499, "Token Required", null);

    private final int status;
    private String htmlPage;

    public NotAuthorizedException() {
        this("Unauthorized access.");
    }

    public NotAuthorizedException(String message) {
        this(401, message, null);
    }

    public NotAuthorizedException(int status, String message, Throwable cause) {
        super(message, cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getHtmlPage() {
        return htmlPage;
    }

    public void setHtmlPage(String htmlPage) {
        this.htmlPage = htmlPage;
    }
}
