// Stand-in for the parameters of a token request / the facts a token carries (com.esri.arcgis.discovery.admin.security.TokenParams, platform code not in this repository).
package com.esri.arcgis.discovery.admin.security;



public class TokenParams {
    private String username, password, client, expires, id, info, referer;
    public String getUsername() { return username; }
    public void setUsername(String u) { username = u; }
    public String getPassword() { return password; }
    public void setPassword(String p) { password = p; }
    public String getClient() { return client; }
    public void setClient(String c) { client = c; }
    /** Minutes. */
    public String getExpires() { return expires; }
    public void setExpires(String e) { expires = e; }
    public String getId() { return id; }
    public void setId(String i) { id = i; }
    public String getInfo() { return info; }
    public void setInfo(String i) { info = i; }
    public String getReferer() { return referer; }
    public void setReferer(String r) { referer = r; }
}
