<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,inSR,outSR"/>
<r:json name="project"/>
