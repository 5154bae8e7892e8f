package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.admin.util.ObjectList;

import java.util.List;

/**
 * A list of notebookInfos.
 */
public class NotebookInfos extends ObjectList<NotebookServer> {

    /**
     * Create a notebookInfos object from a list
     * @param list list of notebookInfos
     * @param resourceName name of the resource
     */
    public NotebookInfos(List<NotebookServer> list, String resourceName) {
        // The list and resource name go unchanged to ObjectList.
        super(list, resourceName);
    }

    /**
     * Return the notebookInfos list for this notebookInfos object
     * @return the list of notebookInfos for this object
     */
    public List<NotebookServer> getNotebooks() {
        // Returns whatever list ObjectList holds; the resource name is not part of it.
        return super.get();
    }
}
