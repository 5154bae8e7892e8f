<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="features*,gdbVersion,rollbackOnFailure,useGlobalIds,returnEditMoment"/>
<r:json name="addFeaturesResponse"/>
