// Stand-in for the GIS server site's token parameters (com.esri.arcgis.discovery.admin.security).
package com.esri.arcgis.discovery.admin.security;

public class TokenParams {

    private String username;
    private String password;
    private String client;
    private String id;
    private String expires;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** "ip" or "referer": what the token is bound to; anything else binds it to nothing. */
    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    /** The IP address or referer the token is bound to. */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** Minutes the token lives. */
    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }
}
