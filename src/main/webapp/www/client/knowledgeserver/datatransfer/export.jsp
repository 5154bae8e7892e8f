<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="namedTypesFilter*,dataFormat,async" method="post"/>
<r:json name="exportResponse"/>
