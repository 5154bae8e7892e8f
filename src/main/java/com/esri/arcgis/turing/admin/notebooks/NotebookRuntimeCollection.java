/*
 * A list of NotebookRuntime entries with a resource name, passed to ObjectList;
 * getNotebookRuntimes returns what super.get() returns.
 */
package com.esri.arcgis.turing.admin.notebooks;

import com.esri.arcgis.carbon.admin.util.ObjectList;

import java.util.List;

public class NotebookRuntimeCollection extends ObjectList<NotebookRuntime> {

  public NotebookRuntimeCollection(List<NotebookRuntime> list, String resourceName) {
    super(list, resourceName);
  }

  public List<NotebookRuntime> getNotebookRuntimes() {
    return super.get();
  }
}
