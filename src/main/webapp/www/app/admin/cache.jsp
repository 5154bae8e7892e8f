<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="clearCacheResponse" links="true"/>
