<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="" method="post" formats="html"/>
<r:json name="jobCancelResponse" links="true"/>
