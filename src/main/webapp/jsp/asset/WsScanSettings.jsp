<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /WsScanSettings.do (com.adventnet.servicedesk.asset.action.WsScanSettingsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Scan credentials</title></head>
<body>
<h1>Scan credentials</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
