<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="rasterIds" method="post"/>
<r:json name="deleteResponse"/>
