<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="addSearchProperties*,deleteSearchProperties*,async"/>
<r:json name="searchIndexResponse"/>
