<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="adds*,updates*,deletes*,inputSpatialReference" method="post"/>
<r:json name="applyEditsResponse"/>
