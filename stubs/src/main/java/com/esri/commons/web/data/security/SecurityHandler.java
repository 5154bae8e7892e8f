// Stand-in for the maker's commons web framework (com.esri.commons.web), not in the repo: the hooks
// an application implements and SecurityFilter calls on each request.
package com.esri.commons.web.data.security;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public abstract class SecurityHandler implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean showLink = true;

    /** Checks user name and password; returns the user with a new token. */
    public abstract User authenticate(User userInput, HttpServletRequest request);

    /** Returns the user the request acts as, or null when the request needs no check. */
    public abstract User validate(User userInput, HttpServletRequest request);

    public abstract List<String> getRolesForUser(User userInput);

    public abstract boolean authorize(List<String> roles, HttpServletRequest request);

    /** Whether pages show the login/logout link. */
    public boolean isShowLink() {
        return showLink;
    }

    public void setShowLink(boolean showLink) {
        this.showLink = showLink;
    }
}
