<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="searchIndexResponse" links="true"/>
