<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="allLayers" links="true"/>
