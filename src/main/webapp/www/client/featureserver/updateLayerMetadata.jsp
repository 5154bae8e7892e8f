<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="metadata*"/>
<r:json name="response"/>
