<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="adds*,updates*,deletes*,inputSpatialReference"/>
<r:json name="applyEditsResponse"/>
