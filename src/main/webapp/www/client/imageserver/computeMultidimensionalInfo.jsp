<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="variableFieldName,dimensionFields"/>
<r:json name="computeMultidimensionalInfoResponse"/>
