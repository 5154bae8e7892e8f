<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="async" method="post"/>
<r:json name="namedTypesResponse"/>
