<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="entityType*,relationshipType*,mask*,async"/>
<r:json name="namedTypesResponse"/>
