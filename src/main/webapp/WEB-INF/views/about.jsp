<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html>
<head><title>Security - Sobre</title></head>
<body>
<h1>Sobre</h1>
<p>Compilado em: <fmt:formatDate value="${build_date}" pattern="dd/MM/yyyy HH:mm:ss"/></p>
<p>Revisão: <c:out value="${revision}" default="-"/> (<c:out value="${repositorio}" default="-"/>)</p>
<p>Data da revisão: <fmt:formatDate value="${revision_date}" pattern="dd/MM/yyyy HH:mm:ss"/></p>
<p><a href="common.home.action">Início</a></p>
</body>
</html>
