<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,sr,offsetDistance,offsetUnit,offsetHow,bevelRatio"/>
<r:json name="offsetResponse"/>
