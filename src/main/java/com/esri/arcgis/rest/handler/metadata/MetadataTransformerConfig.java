/*
 * Maps metadata format names to XSLT file names, parsed once from a comma-separated
 * "format:file.xsl" list, with a built-in list used when none is given.
 */
package com.esri.arcgis.rest.handler.metadata;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MetadataTransformerConfig {

  final Map<String, String> formatToXSLMappings = new HashMap<String, String>();

  /**
   * Each entry splits on ":" and is kept only with exactly two parts. Keys are lowercased and file
   * names kept as written, so "FGDC:a.xsl" is stored as fgdc to a.xsl, and a later duplicate key
   * replaces an earlier one.
   */
  public MetadataTransformerConfig(String formatToXSLMappings) {
    if (formatToXSLMappings == null)
      formatToXSLMappings =  "fgdc:ArcGIS2FGDC2.xsl,fgdc_html:ArcGIS2FGDC2_html.xsl,"
        + "iso19139:ArcGIS2ISO19139.xsl,iso19139_html:ArcGIS2ISO19139_html.xsl,"
        + "filter:metadata_filter.xsl";

    String[] mappings = formatToXSLMappings.split(",");
    if (mappings != null) {
      for (String s : mappings) {
        String[] formatToXSLMap = s != null ? s.split(":") : null;
        if (formatToXSLMap != null && formatToXSLMap.length == 2) {
          this.formatToXSLMappings.put(formatToXSLMap[0].toLowerCase(), formatToXSLMap[1]);
        }
      }
    }
  }

  /**
   * Lookup is case-insensitive; format must not be null, since it is lowercased directly.
   */
  public String getStyleSheetForFormat(String format) {
    return this.formatToXSLMappings.get(format.toLowerCase());
  }

  public boolean isFormatSupportedForStyleSheet(String format) {
    if(StringUtils.isBlank(format))
      return false;
    return this.formatToXSLMappings.containsKey(format.toLowerCase());
  }

}
