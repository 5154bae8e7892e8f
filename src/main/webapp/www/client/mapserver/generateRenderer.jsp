<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="classificationDef*,where*,gdbVersion"/>
<r:json name="generateRendererResponse"/>
