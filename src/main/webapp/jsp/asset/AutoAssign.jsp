<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /AutoAssign.do (com.adventnet.servicedesk.asset.action.AutoAssignAction) --%>
<!DOCTYPE html>
<html>
<head><title>Auto-assign workstation owners</title></head>
<body>
<h1>Auto-assign workstation owners</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
