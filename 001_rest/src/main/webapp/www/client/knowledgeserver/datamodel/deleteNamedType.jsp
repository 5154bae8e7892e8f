<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="async"/>
<r:json name="namedTypesResponse"/>
