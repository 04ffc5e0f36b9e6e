<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Security - Perfil</title></head>
<body>
<h1>Escolha o perfil</h1>
<ul>
<c:forEach items="${categorias}" var="categoria">
    <li><a href="ssoLogin.action?role=<c:out value='${categoria.role}'/>"><c:out value="${categoria.nome}"/></a></li>
</c:forEach>
</ul>
</body>
</html>
