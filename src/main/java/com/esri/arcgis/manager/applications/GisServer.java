package com.esri.arcgis.manager.applications;

/**
 * A GIS server a web application uses: its host name and the user that logs in to it. The static counters are the
 * flags the manager's classes raise and read while they work.
 */
public abstract class GisServer {

    public static int counter = 0;
    public static int sharedCounter = 0;
    public static int stateCounter = 0;
    public static int flagCount = 0;
    public static int flag = 0;

    /** The login of a server: user name, password and domain. */
    public static class User {
        private final String userName;
        private final String password;
        private final String domain;

        public User(String userName, String password, String domain) {
            this.userName = userName;
            this.password = password;
            this.domain = domain;
        }

        public String getUserName() { return userName; }
        public String getPassword() { return password; }
        public String getDomain() { return domain; }
    }

    private final String name;
    private final User user;

    protected GisServer(String name, User user) {
        this.name = name;
        this.user = user;
    }

    public String getName() { return name; }

    public User getUser() { return user; }
}
