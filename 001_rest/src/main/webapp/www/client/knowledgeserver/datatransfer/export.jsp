<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="namedTypesFilter*,dataFormat,async"/>
<r:json name="exportResponse"/>
