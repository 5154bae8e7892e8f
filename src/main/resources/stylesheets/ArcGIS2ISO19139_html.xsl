<?xml version="1.0" encoding="UTF-8"?>
<!-- ISO 19139 metadata to an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:gmd="http://www.isotc211.org/2005/gmd" xmlns:gco="http://www.isotc211.org/2005/gco">
  <xsl:output method="html" indent="yes"/>
  <xsl:variable name="id" select="/gmd:MD_Metadata/gmd:identificationInfo/gmd:MD_DataIdentification"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="$id/gmd:citation/gmd:CI_Citation/gmd:title/gco:CharacterString"/></title></head>
      <body>
        <h1><xsl:value-of select="$id/gmd:citation/gmd:CI_Citation/gmd:title/gco:CharacterString"/></h1>
        <h2>Abstract</h2><p><xsl:value-of select="$id/gmd:abstract/gco:CharacterString"/></p>
        <h2>Purpose</h2><p><xsl:value-of select="$id/gmd:purpose/gco:CharacterString"/></p>
        <h2>Keywords</h2>
        <ul><xsl:for-each select="$id/gmd:descriptiveKeywords/gmd:MD_Keywords/gmd:keyword"><li><xsl:value-of select="gco:CharacterString"/></li></xsl:for-each></ul>
        <h2>Credits</h2><p><xsl:value-of select="$id/gmd:credit/gco:CharacterString"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
