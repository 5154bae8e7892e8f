<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="upsert,delete,fetch"/>
<r:json name="clientDataKeysResponse" links="true"/>
