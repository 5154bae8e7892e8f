<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="returnType"/>
<r:json name="gpDataType"/>
<r:json name="gpParamName"/>
<r:json name="gpResult"/>
<r:json name="gpResultLayerId"/>
<r:json name="taskInfo"/>
