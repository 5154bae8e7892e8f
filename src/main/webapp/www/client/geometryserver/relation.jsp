<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries1*,geometries2*,sr,relation,relationParam"/>
<r:json name="relationResponse"/>
