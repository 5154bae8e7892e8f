<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="adds*,updates*,deletes*,inputSpatialReference" method="post" formats="html,pbf"/>
<r:json name="applyEditsResponse"/>
