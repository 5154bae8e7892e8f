package com.esri.arcgis.rest.server.catalog;

import java.io.Serializable;

/**
 * Immutable class representing a folder. It implements Comparable for sorting.
 */
public class FolderInfo implements Comparable<FolderInfo>, Serializable
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Equality, hashing and ordering use only folderName, ignoring case. Two infos that differ
     * only in isWebEncrypted are equal and collapse to one in a TreeSet.
     */
    private String  folderName;
    private boolean isWebEncrypted;

    /**
     * Creates a new, not web encrypted FolderInfo from a folder name.
     * 
     * @param folderName Name of folder
     * 
     * @throws NullPointerException if folderName is null
     */
    public FolderInfo(String folderName) 
    {
        if (folderName == null)
            throw new NullPointerException("folderName cannot be null.");
        this.folderName = folderName;
        this.isWebEncrypted = false;
    }
    
    /**
     * Creates a new FolderInfo from a folder name.
     * 
     * @param folderName Name of folder
     * @param isWebEncrypted Is web encrypted?
     * 
     * @throws NullPointerException if folderName is null
     */
    public FolderInfo(String folderName, boolean isWebEncrypted) 
    {
        if (folderName == null)
            throw new NullPointerException("folderName cannot be null.");
        this.folderName = folderName;
        this.isWebEncrypted = isWebEncrypted;
    }
    
    /**
     * Returns the folder name, as shown in the REST URL path
     * @return Folder's name
     */
    public String getFolderName()
    {
        return folderName;
    }
    
    public boolean isWebEncrypted()
    {
        return isWebEncrypted;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof FolderInfo) {
            FolderInfo fi;
            fi = (FolderInfo)obj;
            return folderName.equalsIgnoreCase(fi.getFolderName());
        } else
            return false;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public int hashCode()
    {
        // Lower-casing keeps the hash consistent with the case-insensitive equals, so "Data" and
        // "data" hash alike.
        return folderName.toLowerCase().hashCode();
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public String toString()
    {
        return folderName;
    }
    
    /**
     * {@inheritDoc }
     */
    @Override
    public int compareTo(FolderInfo compareTo)
    {
        // A null argument sorts after this folder.
        if (compareTo == null)
            return -1;

        return folderName.compareToIgnoreCase(compareTo.getFolderName());
    }
}
