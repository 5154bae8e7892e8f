<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="upload,register,info?f=json,deleteItems"/>
