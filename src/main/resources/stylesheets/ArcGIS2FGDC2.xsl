<?xml version="1.0" encoding="UTF-8"?>
<!-- Item metadata (ArcGIS metadata elements) to FGDC CSDGM: citation, description, keywords, contact. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/">
    <metadata>
      <idinfo>
        <citation>
          <citeinfo>
            <origin><xsl:value-of select="/metadata/dataIdInfo/idCitation/citRespParty/rpOrgName"/></origin>
            <pubdate><xsl:value-of select="/metadata/dataIdInfo/idCitation/date/pubDate"/></pubdate>
            <title><xsl:value-of select="/metadata/dataIdInfo/idCitation/resTitle"/></title>
          </citeinfo>
        </citation>
        <descript>
          <abstract><xsl:value-of select="/metadata/dataIdInfo/idAbs"/></abstract>
          <purpose><xsl:value-of select="/metadata/dataIdInfo/idPurp"/></purpose>
        </descript>
        <keywords>
          <theme>
            <themekt>None</themekt>
            <xsl:for-each select="/metadata/dataIdInfo/searchKeys/keyword">
              <themekey><xsl:value-of select="."/></themekey>
            </xsl:for-each>
          </theme>
        </keywords>
        <accconst><xsl:value-of select="/metadata/dataIdInfo/resConst/Consts/useLimit"/></accconst>
        <datacred><xsl:value-of select="/metadata/dataIdInfo/idCredit"/></datacred>
      </idinfo>
      <metainfo>
        <metd><xsl:value-of select="/metadata/mdDateSt"/></metd>
        <metstdn>FGDC Content Standard for Digital Geospatial Metadata</metstdn>
        <metstdv>FGDC-STD-001-1998</metstdv>
      </metainfo>
    </metadata>
  </xsl:template>
</xsl:stylesheet>
