<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /NotificationDef.do (com.adventnet.servicedesk.setup.action.NotificationDefAction) --%>
<!DOCTYPE html>
<html>
<head><title>Notification rules</title></head>
<body>
<h1>Notification rules</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
