<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="rasterInfo" links="true"/>
