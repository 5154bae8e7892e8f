<?xml version="1.0" encoding="UTF-8"?>
<!-- FGDC CSDGM metadata to an HTML page. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="yes"/>
  <xsl:template match="/">
    <html>
      <head><title><xsl:value-of select="/metadata/idinfo/citation/citeinfo/title"/></title></head>
      <body>
        <h1><xsl:value-of select="/metadata/idinfo/citation/citeinfo/title"/></h1>
        <h2>Abstract</h2><p><xsl:value-of select="/metadata/idinfo/descript/abstract"/></p>
        <h2>Purpose</h2><p><xsl:value-of select="/metadata/idinfo/descript/purpose"/></p>
        <h2>Keywords</h2>
        <ul><xsl:for-each select="/metadata/idinfo/keywords/theme/themekey"><li><xsl:value-of select="."/></li></xsl:for-each></ul>
        <h2>Credits</h2><p><xsl:value-of select="/metadata/idinfo/datacred"/></p>
        <h2>Use constraints</h2><p><xsl:value-of select="/metadata/idinfo/accconst"/></p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
