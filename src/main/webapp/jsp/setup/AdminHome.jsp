<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AdminHome.do (com.adventnet.servicedesk.setup.action.AdminHomeAction) --%>
<!DOCTYPE html>
<html>
<head><title>Admin</title></head>
<body>
<h1>Admin</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
