<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="properties*"/>
<r:json name="validateResponse"/>
