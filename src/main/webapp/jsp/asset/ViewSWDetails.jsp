<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ViewSWDetails.do (com.adventnet.servicedesk.asset.action.ViewSWDetailsAction) --%>
<!DOCTYPE html>
<html>
<head><title>Workstation software</title></head>
<body>
<h1>Workstation software</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
