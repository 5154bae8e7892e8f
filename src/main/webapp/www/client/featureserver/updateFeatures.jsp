<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="features*,gdbVersion,rollbackOnFailure,useGlobalIds,returnEditMoment" method="post"/>
<r:json name="updateFeaturesResponse"/>
