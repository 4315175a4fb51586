<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /SecuritySettings.do (com.adventnet.servicedesk.setup.action.SecuritySettingsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Security settings</title></head>
<body>
<h1>Security settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
