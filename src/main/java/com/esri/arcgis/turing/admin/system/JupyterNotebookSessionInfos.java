package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.util.ObjectList;

import java.util.List;

/**
 * Represents list of JupyterNotebookSession.
 *
 */
public class JupyterNotebookSessionInfos extends ObjectList<JupyterNotebookSession> {
  /**
   * Initializes a new instance of {@code JupyterNotebookSessionInfos} class.
   *
   * @param list list of JupyterNotebookSession.
   * @param resourceName resource name.
   */
  public JupyterNotebookSessionInfos(List<JupyterNotebookSession> list, String resourceName) {
    // The list and resource name go straight to ObjectList; this class only adds a typed accessor
    // for sessions.
    super(list, resourceName);
  }

  /**
   * Returns list of JupyterNotebookSession
   *
   * @return list of JupyterNotebookSession.
   */
  public List<JupyterNotebookSession> getJupyterNotebookSessions () {
    // Delegates to ObjectList.get(), typed as a list of JupyterNotebookSession.
    return super.get();
  }
}
