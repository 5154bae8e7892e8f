package com.esri.mcs.data;

import java.io.Serializable;

/**
 * A root folder of the content directory, named by its directory. Equal by name, ordered by name.
 * In JSON it is {"name": ...}.
 */
public class RootFolder implements Serializable, Comparable<RootFolder> {

    private static final long serialVersionUID = 1L;

    private final String name;

    public RootFolder(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RootFolder other = (RootFolder) obj;
        return name == null ? other.name == null : name.equals(other.name);
    }

    @Override
    public int compareTo(RootFolder o) {
        return String.valueOf(name).compareTo(String.valueOf(o.name));
    }
}
