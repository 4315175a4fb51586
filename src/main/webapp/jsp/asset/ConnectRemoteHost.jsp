<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ConnectRemoteHost.do (com.adventnet.servicedesk.asset.action.ConnectRemoteHostAction) --%>
<!DOCTYPE html>
<html>
<head><title>Remote control</title></head>
<body>
<h1>Remote control</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
