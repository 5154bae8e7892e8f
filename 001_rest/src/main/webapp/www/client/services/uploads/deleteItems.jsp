<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="itemIds"/>
<r:json name="deleteItemsResponse"/>
