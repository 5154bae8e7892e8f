// Stand-in for a cluster of the site (site.json "clusters": name -> machines) (com.esri.arcgis.discovery.admin.cluster.Cluster, platform code not in this repository).
package com.esri.arcgis.discovery.admin.cluster;



public class Cluster {
    private final String name; private final String[] machines;
    public Cluster(String name, String[] machines) { this.name = name; this.machines = machines; }
    public String getName() { return name; }
    public String[] getMachines() { return machines; }
}
