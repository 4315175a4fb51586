<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /NotificationConfiguration.do (com.adventnet.servicedesk.setup.action.NotificationConfigurationAction) --%>
<!DOCTYPE html>
<html>
<head><title>Notification template</title></head>
<body>
<h1>Notification template</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
