<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="" method="post"/>
<r:json name="deleteResponse"/>
<r:json name="itemId"/>
