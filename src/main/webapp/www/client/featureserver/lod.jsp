<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="lod" links="true"/>
