<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layers,size,dpi,format"/>
<r:json name="response"/>
