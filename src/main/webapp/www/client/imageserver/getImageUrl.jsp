<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="objectIds,urlType"/>
<r:json name="getImageUrlResponse"/>
