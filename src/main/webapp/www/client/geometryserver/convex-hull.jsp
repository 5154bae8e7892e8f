<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:form fields="geometries*,sr"/>
<r:json name="convexHullResponse"/>
