package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.util.ObjectList;

import java.util.List;

/**
 * Represents list of Containers.
 *
 */
public class ContainerInfos extends ObjectList<Container> {
  /**
   * Initializes a new instance of {@code ContainerInfos} class.
   *
   * @param list list of Containers.
   * @param resourceName resource name.
   */
  public ContainerInfos(List<Container> list, String resourceName) {
    // The list and resource name are handed to ObjectList unchanged; this class adds only a typed
    // accessor.
    super(list, resourceName);
  }

  /**
   * Returns list of Container
   *
   * @return list of Containers.
   */
  public List<Container> getContainers () {
    // Delegates to ObjectList.get(), typed as a list of Container.
    return super.get();
  }
}
