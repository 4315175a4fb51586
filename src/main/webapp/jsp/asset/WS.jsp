<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /WS.do (com.adventnet.servicedesk.asset.action.WSAction) --%>
<!DOCTYPE html>
<html>
<head><title>Workstation scan</title></head>
<body>
<h1>Workstation scan</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
