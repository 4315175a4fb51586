<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AgentScanDef.do (com.adventnet.servicedesk.setup.action.AgentScanDefAction) --%>
<!DOCTYPE html>
<html>
<head><title>Agent scan settings</title></head>
<body>
<h1>Agent scan settings</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
