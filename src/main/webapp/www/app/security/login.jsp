<%-- The login form. The browser encrypts the password with the site's public key (RSA, PKCS#1 v1.5 padding, hex)
     before it is sent, as the login handler decrypts it. --%>
<%@ page pageEncoding="UTF-8" import="com.esri.arcgis.rest.framework.RRequest,com.esri.arcgis.rest.framework.util.RUtil" %><%
  RRequest rreq = RRequest.getInstance(request);
%><form method="post" action="" onsubmit="return encryptPassword(this)">
<table>
<tr><td><label for="username">Username:</label></td><td><input type="text" id="username" name="username" value="<%= RUtil.encodeHtml(rreq.param("username", "")) %>"/></td></tr>
<tr><td><label for="clearPassword">Password:</label></td><td><input type="password" id="clearPassword"/></td></tr>
<tr><td></td><td><input type="submit" value="Login"/></td></tr>
</table>
<input type="hidden" name="password"/>
<input type="hidden" name="redirect" value="<%= RUtil.encodeHtml(rreq.param("redirect", "")) %>"/>
</form>
<script>
var PUBLIC_KEY = "<%= rreq.get("PUBLIC_KEY") %>", MODULUS = "<%= rreq.get("MODULUS") %>";
function modPow(b, e, m) {
  var r = 1n;
  for (b %= m; e > 0n; e >>= 1n, b = b * b % m)
    if (e & 1n) r = r * b % m;
  return r;
}
function encryptPassword(form) {
  var n = BigInt("0x" + MODULUS), k = (n.toString(16).length + 1) >> 1;
  var m = new TextEncoder().encode(document.getElementById("clearPassword").value);
  var block = new Uint8Array(k), pad = k - 3 - m.length, rnd = new Uint8Array(1);
  block[1] = 2;
  for (var i = 0; i < pad; i++) {
    do crypto.getRandomValues(rnd); while (rnd[0] == 0);
    block[2 + i] = rnd[0];
  }
  block.set(m, 3 + pad);
  var hex = Array.from(block, function (b) { return b.toString(16).padStart(2, "0"); }).join("");
  form.password.value = modPow(BigInt("0x" + hex), BigInt("0x" + PUBLIC_KEY), n).toString(16).padStart(2 * k, "0");
  return true;
}
</script>
