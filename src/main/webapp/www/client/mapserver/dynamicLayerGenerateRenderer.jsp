<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="layer*,classificationDef*,where*"/>
<r:json name="generateRendererResponse"/>
