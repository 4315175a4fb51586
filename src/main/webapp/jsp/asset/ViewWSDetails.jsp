<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ViewWSDetails.do (com.adventnet.servicedesk.asset.action.ViewWSDetailsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Workstation details</title></head>
<body>
<h1>Workstation details</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
