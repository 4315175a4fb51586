<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AdminConsole.do (com.adventnet.servicedesk.software.action.AdminConsoleAction) --%>
<!DOCTYPE html>
<html>
<head><title>Software console</title></head>
<body>
<h1>Software console</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
