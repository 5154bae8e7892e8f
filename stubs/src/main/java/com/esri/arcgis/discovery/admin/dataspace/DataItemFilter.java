// Stand-in for a filter of data items by type (com.esri.arcgis.discovery.admin.dataspace.DataItemFilter, platform code not in this repository).
package com.esri.arcgis.discovery.admin.dataspace;



import java.util.List;

public class DataItemFilter {
    private final List<DataItemType> types;
    private DataItemFilter(List<DataItemType> types) { this.types = types; }
    public static DataItemFilter newTypesOnlyFilter(List<DataItemType> types) { return new DataItemFilter(types); }
    public boolean accept(DataItem i) { return types == null || types.contains(i.getType()); }
}
