<% String ctx = request.getContextPath(); %><p>You have been logged out of the REST admin.</p>
<p><a href="<%= ctx %>/admin">Admin Home</a> | <a href="<%= ctx %>/services">Services Directory</a></p>
