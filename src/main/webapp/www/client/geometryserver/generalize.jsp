<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,sr,maxDeviation,deviationUnit"/>
<r:json name="generalizeResponse"/>
