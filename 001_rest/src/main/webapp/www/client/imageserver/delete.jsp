<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterIds"/>
<r:json name="deleteResponse"/>
