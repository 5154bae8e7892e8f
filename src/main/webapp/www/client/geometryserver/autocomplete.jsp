<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="polygons*,polylines*,sr"/>
<r:json name="autocompleteResponse"/>
