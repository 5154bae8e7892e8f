<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="target*,reshaper*,sr"/>
<r:json name="reshapeResponse"/>
