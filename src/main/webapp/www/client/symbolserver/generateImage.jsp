<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="webstyle*,size,format"/>
<r:json name="generateImageResponse"/>
