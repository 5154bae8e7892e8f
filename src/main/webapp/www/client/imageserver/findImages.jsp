<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="searchText"/>
<r:json name="findResponse"/>
