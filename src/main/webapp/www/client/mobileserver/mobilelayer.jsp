<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="layerInfo" links="true"/>
