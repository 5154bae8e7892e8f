<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="deleteResponse" links="true"/>
<r:json name="itemId" links="true"/>
