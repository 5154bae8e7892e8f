<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="parts,checkSum" method="post"/>
<r:json name="commitResponse"/>
