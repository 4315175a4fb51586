<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ImportRole.do (com.adventnet.servicedesk.orgroles.action.ImportRoleAction) --%>
<!DOCTYPE html>
<html>
<head><title>Import organisational roles</title></head>
<body>
<h1>Import organisational roles</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
