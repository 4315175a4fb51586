<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AESettings.do (com.adventnet.servicedesk.setup.action.AESettingsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Scan settings</title></head>
<body>
<h1>Scan settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
