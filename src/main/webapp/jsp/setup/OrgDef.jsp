<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /OrgDef.do (com.adventnet.servicedesk.setup.action.OrgDefAction) --%>
<!DOCTYPE html>
<html>
<head><title>Organization details</title></head>
<body>
<h1>Organization details</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
