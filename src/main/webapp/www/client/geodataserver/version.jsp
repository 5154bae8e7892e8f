<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="versionInfo" links="true"/>
