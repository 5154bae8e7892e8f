package com.esri.arcgis.turing.admin.system;

import com.esri.arcgis.carbon.admin.util.ObjectList;

import java.util.List;

/**
 * Represents list of ContainerStatistics.
 *
 */
public class ContainerStatisticsInfos extends ObjectList<ContainerStatistics> {
  /**
   * Initializes a new instance of {@code ContainerStatisticsInfos} class.
   *
   * @param list list of ContainerStatistics.
   * @param resourceName resource name.
   */
  public ContainerStatisticsInfos(List<ContainerStatistics> list, String resourceName) {
    // The list and resource name go straight to ObjectList; this class adds only the typed
    // accessor below.
    super(list, resourceName);
  }

  /**
   * Returns list of ContainerStatistics
   *
   * @return list of ContainerStatistics.
   */
  public List<ContainerStatistics> getContainerStatistics () {
    // Delegates to ObjectList.get(), typed as a list of ContainerStatistics.
    return super.get();
  }
}
