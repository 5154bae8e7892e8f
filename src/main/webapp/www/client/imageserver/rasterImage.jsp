<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="bbox,size,format"/>
<r:json name="rasterImageResponse"/>
