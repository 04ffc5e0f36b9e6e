<% response.sendRedirect("common.home.action"); %>
