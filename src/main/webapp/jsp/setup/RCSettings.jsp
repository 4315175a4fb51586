<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /RCSettings.do (com.adventnet.servicedesk.setup.action.RCSettingsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Remote control settings</title></head>
<body>
<h1>Remote control settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
