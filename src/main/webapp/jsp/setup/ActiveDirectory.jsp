<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ActiveDirectory.do (com.adventnet.servicedesk.setup.action.ActiveDirectoryAction) --%>
<!DOCTYPE html>
<html>
<head><title>Active Directory</title></head>
<body>
<h1>Active Directory</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
