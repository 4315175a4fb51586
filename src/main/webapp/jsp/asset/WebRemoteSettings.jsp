<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /WebRemoteSettings.do (com.adventnet.servicedesk.asset.action.WebRemoteSettingsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Web remote desktop settings</title></head>
<body>
<h1>Web remote desktop settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
