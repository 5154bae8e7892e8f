<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterIds,geometry*,geometryType,format"/>
<r:json name="downloadResponse"/>
