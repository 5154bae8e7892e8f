<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="rasterCatalogItem" links="true"/>
<r:json name="rasterExtent" links="true"/>
