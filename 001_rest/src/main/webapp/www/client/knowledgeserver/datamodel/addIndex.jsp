<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="indexResponse" links="true"/>
