<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="polygons*,sr,lengthUnit,areaUnit,calculationType"/>
<r:json name="areasAndLengthsResponse"/>
