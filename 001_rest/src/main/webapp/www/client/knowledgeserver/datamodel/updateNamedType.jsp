<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="namedTypesResponse" links="true"/>
