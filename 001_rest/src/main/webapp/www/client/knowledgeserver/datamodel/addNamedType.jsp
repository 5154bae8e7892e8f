<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="entityTypes*,relationshipTypes*,async"/>
<r:json name="namedTypesResponse"/>
