<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>Security - Erro</title></head>
<body>
<h1>Erro</h1>
<c:forEach items="${_errors}" var="erro">
    <p class="erro"><c:out value="${erro.id}"/></p>
</c:forEach>
<p><a href="common.home.action">Início</a></p>
</body>
</html>
