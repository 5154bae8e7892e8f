<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="tilePackage,exportBy,levels,exportExtent,optimizeTilesForSize,compressionQuality,areaOfInterest*"/>
<r:json name="compressionQuality"/>
<r:json name="displayName"/>
<r:json name="exportTilesResponse"/>
<r:json name="hideSROptions"/>
<r:json name="showCompressionOptions"/>
<r:json name="showExportByOptions"/>
<r:json name="taskInfo"/>
