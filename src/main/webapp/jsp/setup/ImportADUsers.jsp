<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- View of /ImportADUsers.do (com.adventnet.servicedesk.setup.action.ImportADUserAction) --%>
<!DOCTYPE html>
<html>
<head><title>Import users from Active Directory</title></head>
<body>
<h1>Import users from Active Directory</h1>
<%@ include file="/WEB-INF/jspf/ActionData.jspf" %>
</body>
</html>
