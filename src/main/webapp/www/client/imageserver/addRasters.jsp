<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterType,itemIds,serviceUrl,computeStatistics,buildPyramids,geodataTransforms*" method="post"/>
<r:json name="addRastersResponse"/>
