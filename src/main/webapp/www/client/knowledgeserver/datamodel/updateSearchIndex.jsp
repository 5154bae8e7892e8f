<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="addSearchProperties*,deleteSearchProperties*,async" method="post"/>
<r:json name="searchIndexResponse"/>
