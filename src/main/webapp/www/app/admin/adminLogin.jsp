<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:json name="error"/>
<r:form fields="username,password,redirect" method="post" formats="json"/>
