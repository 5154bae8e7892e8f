<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="rasterAttributeTable" links="true"/>
