<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layer"/>
<r:json name="dynamicLayer"/>
<r:json name="response"/>
