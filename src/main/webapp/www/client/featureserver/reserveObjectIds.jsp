<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="count" method="post"/>
<r:json name="response"/>
