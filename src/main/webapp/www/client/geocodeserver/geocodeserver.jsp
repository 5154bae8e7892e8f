<%@ taglib prefix="r" tagdir="/WEB-INF/tags" %>
<r:ops names="findAddressCandidates,geocodeAddresses,reverseGeocode,suggest"/>
<r:json name="serviceInfo" links="true"/>
