<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The page of the global forward AuthError, and of the code's own redirects to /jsp/AuthError.jsp --%>
<!DOCTYPE html>
<html>
<head><title>Not permitted</title></head>
<body>
<h1>Not permitted</h1>
<p id="message"><%= request.getAttribute("ErrorMsg") != null ? html(request.getAttribute("ErrorMsg")) : "You are not permitted to perform this operation." %></p>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
