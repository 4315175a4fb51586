<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ImportWindowsWS.do (com.adventnet.servicedesk.asset.action.ImportWindowsWSAction) --%>
<!DOCTYPE html>
<html>
<head><title>Import workstation audit</title></head>
<body>
<h1>Import workstation audit</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
