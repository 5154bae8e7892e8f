<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="queryDataModelResponse" links="true"/>
