<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="itemIds" method="post"/>
<r:json name="deleteItemsResponse"/>
