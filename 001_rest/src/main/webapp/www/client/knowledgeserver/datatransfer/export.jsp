<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="exportResponse" links="true"/>
