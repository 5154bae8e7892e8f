<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="sql*,sqlType"/>
<r:json name="response"/>
