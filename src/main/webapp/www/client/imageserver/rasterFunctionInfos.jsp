<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="rasterFunctionInfos" links="true"/>
