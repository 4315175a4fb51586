<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ChangeRDSSettings.do (com.adventnet.servicedesk.asset.action.ChangeRDSSettingsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Remote session prompt</title></head>
<body>
<h1>Remote session prompt</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
