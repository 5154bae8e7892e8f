<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="parts,checkSum"/>
<r:json name="commitResponse"/>
