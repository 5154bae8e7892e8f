<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="fieldsResponse" links="true"/>
