package com.esri.client.catalog;

import java.io.Serializable;

/**
 * Holds meta information about a catalog folder.
 *
 */
public class FolderInfo implements Comparable<FolderInfo>, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * folder name.
     */
    private String folderName;

    /**
     * Indication if the request is done over HTTPS.
     */
    private boolean isWebEncrypted;

    /**
     * Constructor for a folder that is not web encrypted.
     *
     * @param folderName Name of folder.
     */
    public FolderInfo(String folderName) {
        if (folderName == null) {
            throw new NullPointerException("folderName cannot be null.");
        }

        this.folderName = folderName;
        this.isWebEncrypted = false;
    }

    /**
     *
     * @param folderName Name of folder.
     * @param isWebEncrypted true if extracted with a secure connection.
     */
    public FolderInfo(String folderName, boolean isWebEncrypted) {
        if (folderName == null) {
            throw new NullPointerException("folderName cannot be null.");
        }

        this.folderName = folderName;
        this.isWebEncrypted = isWebEncrypted;
    }

    /**
     * @return Name of folder.
     */
    public String getFolderName() {
        return folderName;
    }

    /**
     *
     * @return true if extracted with a secure connection.
     */
    public boolean isWebEncrypted() {
        return isWebEncrypted;
    }

    /**
     * Equality ignores case and ignores isWebEncrypted, so the same name read over HTTP and HTTPS
     * counts as one folder.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof FolderInfo) {
            FolderInfo fi = (FolderInfo) obj;
            return folderName.equalsIgnoreCase(fi.getFolderName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The name is lower-cased so that the hash agrees with the case-insensitive equals.
        return folderName.toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return folderName;
    }

    @Override
    public int compareTo(FolderInfo compareTo) {
        // A null argument sorts after this folder instead of throwing.
        if (compareTo == null) {
            return -1;
        }

        // The ordering ignores case, in line with equals. This is what lets a TreeSet merge names
        // that differ only in case.
        return folderName.compareToIgnoreCase(compareTo.getFolderName());
    }
}
