<?xml version="1.0" encoding="UTF-8"?>
<!-- Item metadata (ArcGIS metadata elements) to ISO 19139: citation, abstract, purpose, keywords. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:gco="http://www.isotc211.org/2005/gco">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="/">
    <gmd:MD_Metadata>
      <gmd:dateStamp><gco:Date><xsl:value-of select="/metadata/mdDateSt"/></gco:Date></gmd:dateStamp>
      <gmd:identificationInfo>
        <gmd:MD_DataIdentification>
          <gmd:citation>
            <gmd:CI_Citation>
              <gmd:title><gco:CharacterString><xsl:value-of select="/metadata/dataIdInfo/idCitation/resTitle"/></gco:CharacterString></gmd:title>
            </gmd:CI_Citation>
          </gmd:citation>
          <gmd:abstract><gco:CharacterString><xsl:value-of select="/metadata/dataIdInfo/idAbs"/></gco:CharacterString></gmd:abstract>
          <gmd:purpose><gco:CharacterString><xsl:value-of select="/metadata/dataIdInfo/idPurp"/></gco:CharacterString></gmd:purpose>
          <gmd:credit><gco:CharacterString><xsl:value-of select="/metadata/dataIdInfo/idCredit"/></gco:CharacterString></gmd:credit>
          <gmd:descriptiveKeywords>
            <gmd:MD_Keywords>
              <xsl:for-each select="/metadata/dataIdInfo/searchKeys/keyword">
                <gmd:keyword><gco:CharacterString><xsl:value-of select="."/></gco:CharacterString></gmd:keyword>
              </xsl:for-each>
            </gmd:MD_Keywords>
          </gmd:descriptiveKeywords>
        </gmd:MD_DataIdentification>
      </gmd:identificationInfo>
    </gmd:MD_Metadata>
  </xsl:template>
</xsl:stylesheet>
