<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="entityType*,relationshipType*,mask*,async" method="post"/>
<r:json name="namedTypesResponse"/>
