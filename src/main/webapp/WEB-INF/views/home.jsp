<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="usuario" value="${sessionScope.sessionUser}"/>
<html>
<head><title>Security</title></head>
<body>
<h1>Bem-vindo, <c:out value="${usuario.nome}"/></h1>
<p>Perfil: <c:out value="${usuario.categoriaAtual.nome}" default="nenhum"/></p>
<ul>
    <li><a href="common.perfil.action">Perfil</a></li>
    <li><a href="common.about.action">Sobre</a></li>
    <li><a href="common.logout.action">Sair</a></li>
</ul>
</body>
</html>
