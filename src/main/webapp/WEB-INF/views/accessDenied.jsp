<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Security - Acesso negado</title></head>
<body>
<h1>Acesso negado</h1>
<p><a href="common.home.action">Início</a></p>
</body>
</html>
