<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="syncDataModelResponse" links="true"/>
