<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="cutter*,target*,sr"/>
<r:json name="cutResponse"/>
