<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="trimChangeLogResponse" links="true"/>
