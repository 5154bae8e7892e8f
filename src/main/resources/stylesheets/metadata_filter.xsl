<?xml version="1.0" encoding="UTF-8"?>
<!-- Item metadata as published: a copy without the embedded binaries (thumbnails, enclosures). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="yes"/>
  <xsl:template match="@*|node()">
    <xsl:copy><xsl:apply-templates select="@*|node()"/></xsl:copy>
  </xsl:template>
  <xsl:template match="Binary"/>
</xsl:stylesheet>
