// Stand-in for the portal gateway web app (com.esri.gw), the host of the portal beans (026): the portal database; its users are handed in by the host.
package com.esri.gw.db;

import java.util.ArrayList;
import java.util.List;

import com.esri.gw.data.GWUser;
import com.esri.gw.data.GWUserRole;

public class GWDatabase {
    private final List<GWUser> users = new ArrayList<>();

    public void addUser(GWUser user) {
        users.add(user);
    }

    /** The users of the given role, from start, at most num (the other filters are not kept here). */
    public List<GWUser> getAccountUsers(String accountId, int start, int num, String sortField, boolean ascending,
            String a, String b, String c, String d, GWUserRole role) {
        List<GWUser> list = new ArrayList<>();
        for (GWUser u : users)
            if (role == null || u.getRole() == role)
                list.add(u);
        return list.subList(Math.min(start, list.size()), Math.min(start + num, list.size()));
    }
}
