<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The page of the password-reset link (/ResetPassword?token=...): the new password goes to AuthenticationServlet's resetPassword with the link's token --%>
<!DOCTYPE html>
<html>
<head><title>Reset password</title></head>
<body>
<h1>Reset password</h1>
<form method="post" action="/servlet/AuthenticationServlet">
<input type="hidden" name="action" value="resetPassword">
<input type="hidden" name="token" value="<%= html(request.getParameter("token")) %>">
<p><label>New password <input type="password" name="newPwd"></label></p>
<p><label>Confirm new password <input type="password" name="confirmNewPwd"></label></p>
<p><input type="submit" value="Reset"></p>
</form>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
