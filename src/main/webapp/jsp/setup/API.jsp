<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /API.do (com.adventnet.servicedesk.setup.action.APIAction) --%>
<!DOCTYPE html>
<html>
<head><title>API settings</title></head>
<body>
<h1>API settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
