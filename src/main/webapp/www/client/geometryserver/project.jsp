<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,sr,inSR,outSR,transformation,transformForward,vertical"/>
<r:json name="projectResponse"/>
