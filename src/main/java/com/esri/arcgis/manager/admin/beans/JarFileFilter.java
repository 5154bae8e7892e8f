package com.esri.arcgis.manager.admin.beans;

import java.io.File;
import java.io.FilenameFilter;

/**
 * SOE manager file name filter accepting *.jar files except those starting with arcgis_ or json.jar
 *
 */
class JarFileFilter implements FilenameFilter {

  final SoeManager soeManager;

  /**
   * Constructor.
   *
   * @param soeManager the owning manager
   */
  JarFileFilter(SoeManager soeManager) {
    this.soeManager = soeManager;
  }

  public boolean accept(File file, String filename) {
    boolean acc = false;

    int ix = 0;
    if (((ix = filename.lastIndexOf(".")) > 0) //$NON-NLS-1$
        && (filename.substring(ix + 1).equalsIgnoreCase("jar"))   //$NON-NLS-1$
        && !filename.startsWith("arcgis_") //$NON-NLS-1$
        && !filename.startsWith("json.jar")) { //$NON-NLS-1$
      acc = true;
    }

    return acc;
  }
}
