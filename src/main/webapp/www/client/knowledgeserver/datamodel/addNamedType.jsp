<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="entityTypes*,relationshipTypes*,async" method="post"/>
<r:json name="namedTypesResponse"/>
